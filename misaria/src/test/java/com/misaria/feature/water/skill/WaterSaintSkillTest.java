/*
 * Checks each Water Saint art on its own, with every art unlocked by command. The tests cover
 * Flow's guard against a melee hit and its turning of a projectile, the Stillwater stance, the
 * Horizon wave, Riptide and Heavenfall's stored hits. They also cover the Endless Current toggle,
 * the mode cycle, and a stance ending when aura runs out. Each test stages its own saint and
 * targets, presses or toggles the skill through SkillStorage and ticks the server. It then reads
 * health, motion, aura and cooldowns. The target and skills helpers are shared with
 * WaterGodReidaReiaSkillTest.
 */
package com.misaria.feature.water.skill;

import com.misaria.TestHost;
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

import static org.junit.jupiter.api.Assertions.*;

public class WaterSaintSkillTest {
    /**
     * Mode numbers passed to the press handler and returned by nextMode; Endless Current has none
     * in this list, being driven by toggling.
     */
    private static final int FLOW = 0, STILLWATER = 1, HORIZON = 2, RIPTIDE = 3, HEAVENFALL = 5;

    @Test
    void flowGuardTurnsAMeleeHitBackOnTheAttacker() {
        ServerPlayer saint = saint(31000), attacker = target(31000.5, 100, 31001.5);
        ManasSkillInstance water = water(saint);
        skills(saint).handleSkillPress(water, 0, FLOW);
        // The attacker stands one block ahead, within melee reach.
        attacker.attack(saint);
        assertEquals(saint.getMaxHealth(), saint.getHealth());
        assertTrue(attacker.getHealth() < attacker.getMaxHealth(), "attacker " + attacker.getHealth());
        // Sixty ticks are three seconds, past the two-second guard.
        TestHost.server().tick(60);
        assertTrue(water.onCoolDown(FLOW));
        attacker.attack(saint);
        assertTrue(saint.getHealth() < saint.getMaxHealth(), "the two-second guard is over");
    }

    @Test
    void flowTurnsAShotAsideAlongTheSaintsLookAndMakesItHis() {
        // The thrower is 10 blocks ahead. The snowball starts 3 blocks ahead and one block up,
        // flying at 1 block per tick toward the saint.
        ServerPlayer saint = saint(31050), thrower = target(31050.5, 100, 31060.5);
        skills(saint).handleSkillPress(water(saint), 0, FLOW);
        Snowball snowball = EntityType.SNOWBALL.create(saint.level());
        snowball.setOwner(thrower);
        snowball.moveTo(31050.5, 101, 31053.5, 0, 0);
        snowball.setDeltaMovement(new Vec3(0, 0, -1));
        saint.level().addFreshEntity(snowball);
        // Three ticks bring it the 3 blocks to the saint.
        TestHost.server().tick(3);
        assertSame(saint, snowball.getOwner());
        // The saint faces +Z, so a z speed above 1.0 means the shot goes back the way it came,
        // faster than it arrived.
        assertTrue(snowball.getDeltaMovement().z > 1.0, "sent back ahead " + snowball.getDeltaMovement());
    }

    @Test
    void stillwaterIsAHeldStanceThatCutsWhoEntersAndDrainsAura() {
        ServerPlayer saint = saint(31100), intruder = target(31110.5, 100, 31100.5);
        ManasSkillInstance water = water(saint);
        skills(saint).handleSkillPress(water, 0, STILLWATER);
        TestHost.server().tick(5);
        // The intruder starts 10 blocks off, outside the stance. After the stance has been up for
        // 5 ticks, the intruder steps in to 3 blocks.
        intruder.moveTo(31103.5, 100, 31100.5, 0, 0);
        TestHost.server().tick(2);
        assertTrue(intruder.getHealth() < intruder.getMaxHealth(), "intruder " + intruder.getHealth());
        // Holding the stance has cost aura.
        assertTrue(TensuraStorages.getExistenceFrom(saint).getAura() < 1.0E6);
        skills(saint).handleSkillRelease(water, 0, STILLWATER, false);
        // Release ends the stance and leaves the art on cooldown.
        assertTrue(water.onCoolDown(STILLWATER));
    }

    @Test
    void horizonSendsACuttingWaveAheadAndStartsItsCooldown() {
        ServerPlayer saint = saint(31200), victim = target(31200.5, 100, 31208.5);
        ManasSkillInstance water = water(saint);
        skills(saint).handleSkillPress(water, 0, HORIZON);
        // Horizon's cooldown is already running on the press itself, before the wave lands.
        assertTrue(water.onCoolDown(HORIZON));
        // The victim is 8 blocks ahead; 12 ticks give the wave time to get there.
        TestHost.server().tick(12);
        assertTrue(victim.getHealth() < victim.getMaxHealth(), "victim " + victim.getHealth());
    }

    @Test
    void riptideStrikesTheTargetInReachInSeveralCutsAndLaunchesIt() {
        // The victim is 1.5 blocks ahead, within the strike's reach.
        ServerPlayer saint = saint(31300), victim = target(31300.5, 100, 31302.0);
        ManasSkillInstance water = water(saint);
        skills(saint).handleSkillPress(water, 0, RIPTIDE);
        // After 4 ticks the victim is already moving up faster than 0.5 block per tick.
        TestHost.server().tick(4);
        assertTrue(victim.getDeltaMovement().y > 0.5, "launched " + victim.getDeltaMovement());
        // Twenty ticks in all for every cut to land. The victim's 100000 health keeps it alive, so
        // the cooldown applies, unlike after a kill in the trials test.
        TestHost.server().tick(16);
        assertTrue(victim.getHealth() < victim.getMaxHealth(), "victim " + victim.getHealth());
        assertTrue(water.onCoolDown(RIPTIDE));
    }

    @Test
    void heavenfallStoresHitsWhileHeldAndDropsThemAsABasinOnRelease() {
        ServerPlayer saint = saint(31400), attacker = target(31400.5, 100, 31401.5), victim = target(31400.5, 100, 31424.5);
        ManasSkillInstance water = water(saint);
        skills(saint).handleSkillPress(water, 0, HEAVENFALL);
        // Two ticks into the hold, a hit from one block away goes into the store instead of the
        // saint's health.
        TestHost.server().tick(2);
        attacker.attack(saint);
        assertEquals(saint.getMaxHealth(), saint.getHealth(), "the hit is stored");
        skills(saint).handleSkillRelease(water, 0, HEAVENFALL, false);
        TestHost.server().tick(10);
        // The victim is 24 blocks ahead; 10 ticks after release it is still untouched.
        assertEquals(victim.getMaxHealth(), victim.getHealth(), "the basin has not landed yet");
        TestHost.server().tick(4);
        // Four more ticks, 14 after release, and the basin has struck.
        assertTrue(victim.getHealth() < victim.getMaxHealth(), "victim " + victim.getHealth());
        assertTrue(water.onCoolDown(HEAVENFALL));
    }

    @Test
    void endlessCurrentTogglesSpeedStacksAndEchoCuts() {
        ServerPlayer saint = saint(31500), victim = target(31500.5, 100, 31501.5);
        ManasSkillInstance water = water(saint);
        double speed = saint.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // handleSkillToggle answers true when the current turns on.
        assertTrue(skills(saint).handleSkillToggle(water));
        TestHost.server().tick(1);
        assertTrue(saint.getAttributeValue(Attributes.MOVEMENT_SPEED) > speed);
        saint.attack(victim);
        // Health right after the hit is the baseline, so any further loss comes from the echo cut
        // in the next 5 ticks.
        float afterHit = victim.getHealth();
        TestHost.server().tick(5);
        assertTrue(victim.getHealth() < afterHit, "echo cut " + afterHit + " -> " + victim.getHealth());
        skills(saint).handleSkillToggle(water);
        TestHost.server().tick(1);
        // Toggling off restores the exact base speed, within 1e-9, so no speed bonus is left
        // behind.
        assertEquals(speed, saint.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-9);
    }

    @Test
    void modesCycleOnlyThroughLearnedArtsNeverToEndlessCurrentAndTheSaintNeverReachesDeprivation() {
        // A bare operator player with Water Saint and no arts unlocked, unlike the saint helper.
        ServerPlayer saint = TestHost.op(TestHost.join());
        assertTrue(skills(saint).learnSkill(MisariaSkills.WATER_SAINT.get()));
        ManasSkillInstance water = water(saint);
        // With nothing unlocked the cycle stays on Flow, and there is nothing to toggle.
        assertEquals(FLOW, water.nextMode(saint, FLOW, false), "nothing learned yet");
        assertFalse(water.canBeToggled(saint));
        TestHost.run(saint, "misaria water unlock riptide_severance");
        TestHost.run(saint, "misaria water unlock endless_current");
        TestHost.run(saint, "misaria water unlock heavenfall_basin");
        // Flow needs no unlock. Going forward from Flow, the cycle visits the unlocked arts in
        // order, Riptide then Heavenfall, and then wraps to Flow.
        assertEquals(RIPTIDE, water.nextMode(saint, FLOW, false));
        assertEquals(HEAVENFALL, water.nextMode(saint, RIPTIDE, false), "Endless Current is skipped");
        assertEquals(FLOW, water.nextMode(saint, HEAVENFALL, false));
        // The last argument true walks the cycle backward, so from Flow it wraps to Heavenfall.
        assertEquals(HEAVENFALL, water.nextMode(saint, FLOW, true));
        assertTrue(water.canBeToggled(saint));
        TestHost.run(saint, "misaria water master all");
        // Even with every art mastered, the cycle wraps from Heavenfall to Flow and never offers
        // mode 6.
        assertEquals(FLOW, water.nextMode(saint, HEAVENFALL, false), "Deprivation belongs to Water God");
    }

    @Test
    void aStanceTheSaintCannotPayForEndsOnItsOwnAndStartsTheCooldown() {
        ServerPlayer saint = saint(31600);
        ManasSkillInstance water = water(saint);
        // 100 aura covers only one tick of the stance at 60 a tick.
        TensuraStorages.getExistenceFrom(saint).setAura(100);
        skills(saint).handleSkillPress(water, 0, STILLWATER);
        TestHost.server().tick(3);
        assertTrue(skills(saint).getHeldSkills().isEmpty());
        assertTrue(water.onCoolDown(STILLWATER));
        // After the first tick 100 − 60 = 40 is left. Since 40 cannot pay the next 60, the stance
        // stops with 40 left instead of taking a part payment.
        assertEquals(40, TensuraStorages.getExistenceFrom(saint).getAura(), 1.0E-6, "one second costs 1200, so 60 a tick");
    }

    /** A player with Water Saint, every art unlocked by an operator, a sword and plenty of aura, at (x, 100, x) facing +Z. */
    private static ServerPlayer saint(int at) {
        ServerPlayer saint = TestHost.op(TestHost.join());
        saint.moveTo(at + 0.5, 100, at + 0.5, 0, 0);
        // Unlike the trials helper, this one leaves gravity on.
        saint.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        saint.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(1.0E6);
        TensuraStorages.getExistenceFrom(saint).setAura(1.0E6);
        assertTrue(skills(saint).learnSkill(MisariaSkills.WATER_SAINT.get()));
        assertEquals("Unlocked all Water Arts", TestHost.run(saint, "misaria water unlock all"));
        return saint;
    }

    public static ServerPlayer target(double x, double y, double z) {
        ServerPlayer target = TestHost.join();
        target.moveTo(x, y, z, 180, 0);
        target.setNoGravity(true);
        // Max health is raised first because setHealth is capped at max health.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100000);
        target.setHealth(100000);
        return target;
    }

    static SkillStorage skills(ServerPlayer player) {
        // Package-private and imported by WaterGodReidaReiaSkillTest; the cast reaches the
        // handlers that live on the SkillStorage implementation.
        return (SkillStorage) SkillAPI.getSkillsFrom(player);
    }

    private static ManasSkillInstance water(ServerPlayer player) {
        return skills(player).getSkill(MisariaSkills.WATER_SAINT.get()).orElseThrow();
    }
}
