/*
 * Checks how two skills reshape a player's magicule and aura pools. One folds aura into magicule
 * while learned and splits it back when forgotten. The other keeps a fixed aura reserve, redirects
 * EP gains to magicule and refills both pools on respawn. The pools helper sets both maxima and
 * both current amounts, and each change is read one server tick later.
 */
package com.misaria.feature.laplace;

import com.misaria.TestHost;
import com.misaria.feature.mushoku.skill.LaplaceFactorHelper;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LaplaceFactorCapacityTest {
    @Test
    void quagmireMergesAuraIntoOneMagiculePoolAndForgettingItSplitsThePoolAgain() {
        // Max 1000 magicule and 500 aura, currently holding 600 and 300.
        ServerPlayer player = pools(TestHost.join(), 1000, 500, 600, 300);
        IExistence energy = TensuraStorages.getExistenceFrom(player);

        assertTrue(SkillAPI.getSkillsFrom(player).learnSkill(MisariaSkills.QUAGMIRE.get()));
        TestHost.server().tick(1);
        assertEquals(0, player.getAttributeValue(TensuraAttributes.MAX_AURA));
        // The maxima merge to 1000 + 500 = 1500 and the holdings to 600 + 300 = 900, with aura
        // left at 0.
        assertEquals(1500, EnergyHelper.getMaxMagicule(player));
        assertEquals(1500, player.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        assertEquals(900, energy.getMagicule());
        assertEquals(0, energy.getAura());

        // 1400 is more than the separate magicule maximum of 1000, so the split must move the
        // excess.
        energy.setMagicule(1400);
        SkillAPI.getSkillsFrom(player).forgetSkill(MisariaSkills.QUAGMIRE.get());
        TestHost.server().tick(1);
        assertEquals(500, player.getAttributeValue(TensuraAttributes.MAX_AURA));
        // 1000 fills magicule and the remaining 400 goes to aura, whose max is back to 500.
        assertEquals(1000, energy.getMagicule(), "magicule first, up to its own maximum");
        assertEquals(400, energy.getAura());

        // A clone entity shows that the merge and split also apply to a non-player.
        CloneEntity body = HumanEntityTypes.CLONE.get().create(player.level());
        body.moveTo(player.getX(), player.getY(), player.getZ() + 2, 0, 0);
        player.level().addFreshEntity(body);
        body.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(500);
        SkillAPI.getSkillsFrom(body).learnSkill(MisariaSkills.QUAGMIRE.get());
        TestHost.server().tick(1);
        assertEquals(0, body.getAttributeValue(TensuraAttributes.MAX_AURA));
        SkillAPI.getSkillsFrom(body).forgetSkill(MisariaSkills.QUAGMIRE.get());
        TestHost.server().tick(1);
        assertEquals(500, body.getAttributeValue(TensuraAttributes.MAX_AURA), "a body that is no player gets its aura back too");
    }

    @Test
    void magicGodKeepsAFixedAuraReserveRedirectsEpGainsAndADeathRespawnRefillsBothPools() {
        // 150,000 max in total, with 50,000 held.
        ServerPlayer player = pools(TestHost.join(), 100_000, 50_000, 20_000, 30_000);
        assertEquals(50, LaplaceFactorHelper.scaleEpGain(player, 50), "no factor yet");
        assertTrue(SkillAPI.getSkillsFrom(player).learnSkill(MisariaSkills.LAPLACE.get()));
        TestHost.server().tick(1);
        // The reserve is 10,000 aura, and max magicule takes the rest: 150,000 - 10,000 = 140,000.
        // The 50,000 held splits into 10,000 aura and 40,000 magicule.
        assertEquals(10_000, LaplaceFactorCapacity.auraReserve(player));
        assertEquals(140_000, EnergyHelper.getMaxMagicule(player));
        assertEquals(10_000, player.getAttributeValue(TensuraAttributes.MAX_AURA), 1e-6);
        assertEquals(10_000, TensuraStorages.getExistenceFrom(player).getAura());
        assertEquals(40_000, TensuraStorages.getExistenceFrom(player).getMagicule());
        assertEquals(100, LaplaceFactorHelper.scaleEpGain(player, 50), "both native halves go to magicule");

        // Respawning after a kill gives a new player object, and one tick later both of its pools
        // are full.
        ServerPlayer reborn = TestHost.server().getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        TestHost.server().tick(1);
        assertEquals(140_000, TensuraStorages.getExistenceFrom(reborn).getMagicule());
        assertEquals(10_000, TensuraStorages.getExistenceFrom(reborn).getAura());

        ServerPlayer plain = pools(TestHost.join(), 0, 0, 0, 0);
        // On the plain player an increase of 1000 yields 2000 max EP; on the other player the same
        // 2000 raises max magicule from 140,000 to 142,000.
        EnergyHelper.increaseMaxEP(plain, 1000);
        EnergyHelper.increaseMaxEP(reborn, 1000);
        assertEquals(2000, EnergyHelper.getMaxEP(plain));
        assertEquals(142_000, EnergyHelper.getMaxMagicule(reborn), "the same 2000 EP, all of it magicule");
    }

    /**
     * Sets both pool maxima as base attribute values and both current amounts, then returns the
     * same player so calls can be chained.
     */
    static ServerPlayer pools(ServerPlayer player, double maxMagicule, double maxAura, double magicule, double aura) {
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(maxMagicule);
        player.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(maxAura);
        TensuraStorages.getExistenceFrom(player).setMagicule(magicule);
        TensuraStorages.getExistenceFrom(player).setAura(aura);
        return player;
    }
}
