/*
 * Tests the Water God ultimate in three cases. Deprivation Sword Kingdom cuts anyone who moves
 * within its range. A fully mastered Flow holds past its usual window while draining aura. The
 * ultimate also takes precedence over Water Saint when a player carries both. The file borrows
 * skills and target from WaterSaintSkillTest, so every target here has 100000 health and no
 * gravity and faces −Z.
 */
package com.misaria.feature.water.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static com.misaria.feature.water.skill.WaterSaintSkillTest.skills;
import static com.misaria.feature.water.skill.WaterSaintSkillTest.target;

class WaterGodReidaReiaSkillTest {
    /**
     * Mode numbers; 6 is Deprivation, which the Saint's mode cycle never reaches.
     */
    private static final int FLOW = 0, DEPRIVATION = 6;

    @Test
    void deprivationSwordKingdomCutsWhoMovesInsideUntilPressedAgain() {
        ServerPlayer god = god(32000);
        // The walker stands 10 blocks to the side, the outsider 40 blocks ahead.
        ServerPlayer outsider = target(32000.5, 100, 32040.5), walker = target(32010.5, 100, 32000.5);
        ManasSkillInstance ultimate = skill(god, MisariaSkills.WATER_GOD_REIDA_REIA.get());
        // Deprivation is pressed only after every art is mastered; in the trials, mastering the
        // last art is what unlocks it.
        assertEquals("Mastered all Water Arts", TestHost.run(god, "misaria water master all"));
        skills(god).handleSkillPress(ultimate, 0, DEPRIVATION);
        TestHost.server().tick(2);
        assertEquals(walker.getMaxHealth(), walker.getHealth(), "standing still is safe");
        // Both move one block along x; only the walker, 10 blocks away, is inside the kingdom and
        // gets cut.
        walker.moveTo(32011.5, 100, 32000.5, 180, 0);
        outsider.moveTo(32001.5, 100, 32040.5, 180, 0);
        TestHost.server().tick(1);
        assertTrue(walker.getHealth() < walker.getMaxHealth(), "walker " + walker.getHealth());
        assertEquals(outsider.getMaxHealth(), outsider.getHealth());
        skills(god).handleSkillRelease(ultimate, 0, DEPRIVATION, false);
        // The second press ends the kingdom and puts Deprivation on cooldown.
        skills(god).handleSkillPress(ultimate, 0, DEPRIVATION);
        assertTrue(ultimate.onCoolDown(DEPRIVATION));
    }

    @Test
    void masteredFlowOfTheUltimateIsHeldAsLongAsAuraLastsAndLeavesNoCooldown() {
        ServerPlayer god = god(32100), attacker = target(32100.5, 100, 32101.5);
        ManasSkillInstance ultimate = skill(god, MisariaSkills.WATER_GOD_REIDA_REIA.get());
        // Full mastery is what lets Flow be held without its timed end.
        ultimate.setMastery(ultimate.getMaxMastery());
        skills(god).handleSkillPress(ultimate, 0, FLOW);
        // 100 ticks is 5 seconds, past the Saint's two-second guard.
        TestHost.server().tick(100);
        double aura = TensuraStorages.getExistenceFrom(god).getAura();
        // 250 aura a tick over 100 ticks: 1,000,000 − 25,000 = 975,000.
        assertEquals(1.0E6 - 100 * 250, aura, 300, "5000 aura a second");
        attacker.attack(god);
        assertEquals(god.getMaxHealth(), god.getHealth(), "still guarding after the timed window");
        assertTrue(attacker.getHealth() < attacker.getMaxHealth());
        skills(god).handleSkillRelease(ultimate, 0, FLOW, false);
        // The check that follows expects a drop of about one 250 charge, the tick in which the
        // release lands, within 300 either way.
        TestHost.server().tick(1);
        assertFalse(ultimate.onCoolDown(FLOW));
        assertEquals(aura - 250, TensuraStorages.getExistenceFrom(god).getAura(), 300, "no drain once released");
    }

    @Test
    void withBothCarriersOnlyTheUltimateActs() {
        ServerPlayer god = god(32200), attacker = target(32200.5, 100, 32201.5);
        // Learning Water Saint as well gives the player both carriers of the water arts.
        assertTrue(skills(god).learnSkill(MisariaSkills.WATER_SAINT.get()));
        ManasSkillInstance unique = skill(god, MisariaSkills.WATER_SAINT.get());
        skills(god).handleSkillPress(unique, 0, FLOW);
        attacker.attack(god);
        // The Saint's Flow was pressed, yet the hit lands.
        assertTrue(god.getHealth() < god.getMaxHealth(), "the unique carrier does not guard");
        skills(god).handleSkillPress(skill(god, MisariaSkills.WATER_GOD_REIDA_REIA.get()), 0, FLOW);
        float health = god.getHealth();
        // During its invulnerability window after a hit, LivingEntity ignores damage no larger
        // than the last hit. Clearing both windows means unchanged health shows that the
        // ultimate's guard stopped the hit.
        attacker.invulnerableTime = 0;
        god.invulnerableTime = 0;
        attacker.attack(god);
        assertEquals(health, god.getHealth());
        // The status command names the conflict and which skill wins.
        assertTrue(TestHost.run(god, "misaria water status").contains("conflict: Water God is authoritative"));
    }

    /** A player with Water God, a sword and plenty of aura, at (x, 100, x) facing +Z. */
    private static ServerPlayer god(int at) {
        ServerPlayer god = TestHost.op(TestHost.join());
        god.moveTo(at + 0.5, 100, at + 0.5, 0, 0);
        god.setNoGravity(true);
        god.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        god.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(1.0E6);
        TensuraStorages.getExistenceFrom(god).setAura(1.0E6);
        assertTrue(skills(god).learnSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()));
        return god;
    }


    private static ManasSkillInstance skill(ServerPlayer player, io.github.manasmods.manascore.skill.api.ManasSkill skill) {
        return skills(player).getSkill(skill).orElseThrow();
    }
}
