/*
 * Runs the Water Saint's mastery trials end to end. Each test makes an operator player who has
 * unlocked one art by command and places target players with chosen health in front of him. It
 * then drives the art through the SkillStorage press, release and toggle handlers and advances the
 * server with TestHost ticks. Last, it reads mastery from WaterStyleData and the player's chat.
 * Each test sits at its own coordinates (34000, 34100 and so on), keeping its targets apart from
 * the other tests' targets.
 */
package com.misaria.feature.water.runtime;

import com.misaria.TestHost;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.water.data.WaterStyleData.Art.*;
import static org.junit.jupiter.api.Assertions.*;

class WaterArtTrialsTest {
    /**
     * Mode numbers handed to the press and release handlers; Endless Current has none here because
     * it is switched on through handleSkillToggle.
     */
    private static final int FLOW = 0, STILLWATER = 1, HORIZON = 2, RIPTIDE = 3, HEAVENFALL = 5;

    @Test
    void twoAirborneRiptidesMasterRiptideAndAKillSkipsTheCooldown() {
        ServerPlayer saint = saint(34000, "riptide_severance");
        ManasSkillInstance water = water(saint);
        for (int use = 1; use <= 2; use++) {
            // Each use restarts from the same hovering spot with no motion; saint turns gravity
            // off, so the player stays in the air at y 100.
            saint.moveTo(34000.5, 100, 34000.5, 0, 0);
            saint.setDeltaMovement(Vec3.ZERO);
            // A fresh target each round, 1.5 blocks ahead (34002.0 − 34000.5) with 1 health, which
            // the strike kills.
            target(34000.5, 100, 34002.0, 1.0F);
            skills(saint).handleSkillPress(water, 0, RIPTIDE);
            // Sixteen ticks give the strike time to finish before the checks.
            TestHost.server().tick(16);
            // A kill skips the cooldown, so the art is ready again for the second use.
            assertFalse(water.onCoolDown(RIPTIDE), "the target died");
            // Mastery takes two airborne uses: false after use 1, true after use 2.
            assertEquals(use == 2, WaterStyleData.isMastered(saint, RIPTIDE_SEVERANCE), "use " + use);
        }
        assertTrue(saint.getReceivedMessages().stream().anyMatch(m -> m.getString().equals("Mastered Riptide Severance!")));
    }

    @Test
    void fiveKillsByOneHorizonWaveMasterHorizon() {
        ServerPlayer saint = saint(34100, "river_cutting_horizon");
        // Five 1-health targets in a row across the wave's path, 6 blocks ahead: i = 0 gives x
        // 34098.5, i = 4 gives 34102.5.
        for (int i = 0; i < 5; i++) target(34100.5 + i - 2, 100, 34106.5, 1.0F);
        skills(saint).handleSkillPress(water(saint), 0, HORIZON);
        // Twelve ticks let the wave travel the 6 blocks and reach every target.
        TestHost.server().tick(12);
        assertTrue(WaterStyleData.isMastered(saint, RIVER_CUTTING_HORIZON));
    }

    @Test
    void aFormationUntouchedThatCutsFiveIntrudersMastersStillwaterUnlessItWasBroken() {
        ServerPlayer saint = saint(34200, "stillwater_formation");
        skills(saint).handleSkillPress(water(saint), 0, STILLWATER);
        // The targets appear only after the stance is up, so they enter it. Their 100000 health
        // keeps them alive, so the trial counts cuts, not kills.
        for (int i = 0; i < 5; i++) target(34200.5 + i - 2, 100, 34202.5, 100000);
        TestHost.server().tick(2);
        skills(saint).handleSkillRelease(water(saint), 0, STILLWATER, false);
        assertTrue(WaterStyleData.isMastered(saint, STILLWATER_FORMATION));

        // The same setup on a second player at 34300, except that he takes a hit before releasing.
        ServerPlayer hurt = saint(34300, "stillwater_formation");
        skills(hurt).handleSkillPress(water(hurt), 0, STILLWATER);
        for (int i = 0; i < 5; i++) target(34300.5 + i - 2, 100, 34302.5, 100000);
        TestHost.server().tick(2);
        // One point of generic damage while the stance is held is enough to fail the trial.
        hurt.hurt(hurt.damageSources().generic(), 1.0F);
        skills(hurt).handleSkillRelease(water(hurt), 0, STILLWATER, false);
        assertFalse(WaterStyleData.isMastered(hurt, STILLWATER_FORMATION), "real damage broke the stance");
    }

    @Test
    void aSwordHitAndAFlowCounterWithTheCurrentOnMasterEndlessCurrent() {
        ServerPlayer saint = saint(34400, "endless_current"), attacker = target(34400.5, 100, 34401.5, 100000);
        ManasSkillInstance water = water(saint);
        // The current is switched on and given a tick before the sword hit, which is the first of
        // the two sources.
        skills(saint).handleSkillToggle(water);
        TestHost.server().tick(1);
        saint.attack(attacker);
        assertFalse(WaterStyleData.isMastered(saint, ENDLESS_CURRENT), "one source so far");
        // Flow is pressed while the current is still on; the attacker's hit then draws the
        // counter, the second source.
        skills(saint).handleSkillPress(water, 0, FLOW);
        attacker.attack(saint);
        assertTrue(WaterStyleData.isMastered(saint, ENDLESS_CURRENT));
    }

    @Test
    void aBasinOfMeleeAndProjectilesLandingOnTwoFoesMastersHeavenfallAndTheLastMasteryUnlocksDeprivation() {
        ServerPlayer saint = saint(34500, "heavenfall_basin"), attacker = target(34500.5, 100, 34501.5, 100000);
        // The other four arts are mastered by command, so Heavenfall is the last one and its
        // mastery completes the set.
        for (String art : new String[]{"stillwater_formation", "river_cutting_horizon", "riptide_severance", "endless_current"})
            TestHost.run(saint, "misaria water master " + art);
        // Two foes 24 blocks ahead, one block apart, for the basin to land on.
        target(34500.5, 100, 34524.5, 100000);
        target(34501.5, 100, 34524.5, 100000);
        ManasSkillInstance water = water(saint);
        skills(saint).handleSkillPress(water, 0, HEAVENFALL);
        // A melee hit for the basin to store.
        attacker.attack(saint);
        // A snowball owned by the attacker starts 2 blocks in front and one block up. It moves
        // toward the saint at 0.5 block per tick, and one tick later the basin has taken it.
        Snowball snowball = EntityType.SNOWBALL.create(saint.level());
        snowball.setOwner(attacker);
        snowball.moveTo(34500.5, 101, 34502.5, 0, 0);
        snowball.setDeltaMovement(new Vec3(0, 0, -0.5));
        saint.level().addFreshEntity(snowball);
        TestHost.server().tick(1);
        assertTrue(snowball.isRemoved(), "the basin swallowed the snowball");
        skills(saint).handleSkillRelease(water, 0, HEAVENFALL, false);
        // Fourteen ticks after release cover the basin's fall onto the two foes.
        TestHost.server().tick(14);
        assertTrue(WaterStyleData.isMastered(saint, HEAVENFALL_BASIN));
        assertTrue(WaterStyleData.deprivationUnlocked(saint));
        assertTrue(saint.getReceivedMessages().stream().anyMatch(m -> m.getString().equals("Unlocked Deprivation Sword Kingdom!")));
    }

    /** A player with Water Saint who learned one art (by an operator), a sword and aura, at (x, 100, x) facing +Z. */
    private static ServerPlayer saint(int at, String art) {
        ServerPlayer saint = TestHost.op(TestHost.join());
        saint.moveTo(at + 0.5, 100, at + 0.5, 0, 0);
        // No gravity keeps the player in the air, as the riptide trial needs.
        saint.setNoGravity(true);
        saint.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // The maximum is raised before the current aura is set to the same value.
        saint.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(1.0E6);
        TensuraStorages.getExistenceFrom(saint).setAura(1.0E6);
        assertTrue(skills(saint).learnSkill(MisariaSkills.WATER_SAINT.get()));
        // The command answers "Unlocked " and the art's name; comparing the reply proves the
        // operator unlock went through.
        assertEquals("Unlocked " + art, TestHost.run(saint, "misaria water unlock " + art));
        return saint;
    }

    private static ServerPlayer target(double x, double y, double z, float health) {
        ServerPlayer target = TestHost.join();
        // Yaw 180 faces −Z, back toward a saint who faces +Z.
        target.moveTo(x, y, z, 180, 0);
        target.setNoGravity(true);
        // Max health is raised first because setHealth is capped at max health; a health of 1.0F
        // then makes the target easy to kill.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100000);
        target.setHealth(health);
        return target;
    }

    private static SkillStorage skills(ServerPlayer player) {
        // The cast to the SkillStorage implementation gives access to the press, release and
        // toggle handlers the tests call directly.
        return (SkillStorage) SkillAPI.getSkillsFrom(player);
    }

    private static ManasSkillInstance water(ServerPlayer player) {
        // orElseThrow fails the test at once if the player has not learned Water Saint.
        return skills(player).getSkill(MisariaSkills.WATER_SAINT.get()).orElseThrow();
    }
}
