/*
 * Checks the manipulator skill on one player. Mode 0 charms a villager into permanent ownership
 * and counts a tame in the player's persisted data. Mode 1 switches camouflage on and off. The
 * toggle rejects harmful effects and makes naming a subordinate cost no magicule. The tame counter
 * carries across the steps: the charm makes it 1 and the free naming makes it 2.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.network.c2s.NamingPacket;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;
import static com.misaria.feature.mushoku.skill.MushokuSkillHost.villager;

class ManipulatorSkillTest {
    @Test
    void manipulatorCharmsCamouflagesBlocksHarmAndNamesForFree() {
        ServerPlayer user = energise(TestHost.join(), 100_000);
        user.moveTo(13400.5, 100, 13400.5, 0, 0);
        user.setNoGravity(true);
        ManasSkillInstance manipulator = learn(user, "manipulator");
        assertTrue(skills(user).getSkill(ExtraSkills.LAW_MANIPULATION.get()).isPresent(), "inherited extras");

        // The charmed villager stands three blocks ahead; the named one is four to five blocks
        // aside and gets 5000 magicule of its own before the naming step.
        Villager charmed = villager(user, 13400.5, 13403.5), named = energise(villager(user, 13405.5, 13400.5), 5_000);
        skills(user).handleSkillPress(manipulator, 0, 0);
        assertEquals(user.getUUID(), TensuraStorages.getExistenceFrom(charmed).getPermanentOwner());
        assertEquals(1, MisariaPlayerData.manipulationTames(user));

        // Mode 1 flips camouflage: the first press gives invisibility and silence, checked after
        // one server tick, and the second press takes both away.
        skills(user).handleSkillPress(manipulator, 0, 1);
        TestHost.server().tick(1);
        assertTrue(user.hasEffect(MobEffects.INVISIBILITY) && user.isSilent(), "camouflage");
        skills(user).handleSkillPress(manipulator, 0, 1);
        assertFalse(user.hasEffect(MobEffects.INVISIBILITY) || user.isSilent());

        assertTrue(skills(user).handleSkillToggle(manipulator));
        // addEffect returns false when the effect is refused, so poison is expected to fail while
        // speed still applies.
        assertFalse(user.addEffect(new MobEffectInstance(MobEffects.POISON, 100)), "harmful effects blocked");
        assertTrue(user.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100)));
        // The magicule read before the naming packet must match the reading after it, so nothing
        // may spend magicule in between.
        double magicule = magicule(user);
        // The packet is handled as if the player sent it for the entity id of the energised
        // villager.
        assertTrue(new NamingPacket(named.getId(), "Rimuru", RequestNamingMenuPacket.NamingType.SUBORDINATE).handle(user));
        assertEquals(magicule, magicule(user), "naming is free while toggled");
        assertEquals(2, MisariaPlayerData.manipulationTames(user));
    }
}
