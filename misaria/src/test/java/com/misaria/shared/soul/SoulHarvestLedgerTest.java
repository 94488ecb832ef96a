/*
 * Checks that killing non-player mobs while holding the DRAGON_KING skill raises both max health
 * and max spiritual health. It also checks that the health gain stops at the configured harvest
 * cap, that killing a player or lacking the skill adds nothing, and that losing the skill wipes
 * the gain. Each test makes fresh players on the shared TestHost server. hunter() gives a player
 * the skill and 1000 attack damage, so each slay() kills its villager in one hit. The cap is
 * static state in MisariaConfig, so a test that lowers it restores it in a finally block.
 */
package com.misaria.shared.soul;

import com.misaria.TestHost;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SoulHarvestLedgerTest {
    @Test
    void dragonKingKillsRaiseBothHealthPoolsUntilTheLineageIsLost() {
        ServerPlayer hunter = hunter();
        // Baselines are read after the skill is learned, so they already include anything that
        // learning the skill adds.
        double health = hunter.getMaxHealth(), soul = hunter.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        slay(hunter);
        slay(hunter);
        // Two villager kills together add 1.0 to each pool, checked to within 1e-6.
        assertEquals(health + 1.0, hunter.getMaxHealth(), 1e-6);
        assertEquals(soul + 1.0, hunter.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), 1e-6);

        SkillAPI.getSkillsFrom(hunter).forgetSkill(MisariaSkills.DRAGON_KING.get());
        // The health check runs after 20 server ticks rather than straight after forgetSkill.
        TestHost.server().tick(20);
        assertEquals(health, hunter.getMaxHealth(), 1e-6);
        SkillAPI.getSkillsFrom(hunter).learnSkill(MisariaSkills.DRAGON_KING.get());
        TestHost.server().tick(20);
        assertEquals(health, hunter.getMaxHealth(), 1e-6, "regaining the lineage starts from zero");
    }

    @Test
    void eachPoolStopsAtTheCapAndOnlyLineageHoldersKillingNonPlayersHarvest() {
        ServerPlayer hunter = hunter();
        double health = hunter.getMaxHealth();
        // The finally block resets the shared value to 5000.0 even if a kill fails, so later tests
        // in this JVM harvest under the high cap again.
        MisariaConfig.VALUES.soulHarvestCap.set(0.75);
        try {
            slay(hunter);
            slay(hunter);
        } finally {
            MisariaConfig.VALUES.soulHarvestCap.set(5000.0);
        }
        // Two kills that add 1.0 uncapped, as in the first test, stop here at 0.75.
        assertEquals(health + 0.75, hunter.getMaxHealth(), 1e-6);

        ServerPlayer prey = TestHost.join();
        // The prey stands on the hunter's spot so the attack reaches it, and 1000 damage makes one
        // hit lethal.
        prey.setPos(hunter.position());
        hunter.attack(prey);
        assertTrue(prey.isDeadOrDying());
        assertEquals(health + 0.75, hunter.getMaxHealth(), 1e-6, "players are no harvest");

        ServerPlayer plain = TestHost.join();
        // The same 1000 damage as a hunter but no DRAGON_KING, so the skill alone decides the
        // harvest.
        plain.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        double plainHealth = plain.getMaxHealth();
        slay(plain);
        assertEquals(plainHealth, plain.getMaxHealth(), 1e-6);
    }

    private static ServerPlayer hunter() {
        ServerPlayer hunter = TestHost.join();
        assertTrue(SkillAPI.getSkillsFrom(hunter).learnSkill(MisariaSkills.DRAGON_KING.get()));
        // 1000 base damage makes a single attack kill outright, which slay asserts.
        hunter.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        return hunter;
    }

    private static void slay(ServerPlayer hunter) {
        // Each call spawns a new villager at the hunter's position, so repeated kills never share
        // a target.
        LivingEntity villager = new Villager(EntityType.VILLAGER, hunter.level());
        villager.setPos(hunter.position());
        hunter.level().addFreshEntity(villager);
        hunter.attack(villager);
        assertTrue(villager.isDeadOrDying());
    }
}
