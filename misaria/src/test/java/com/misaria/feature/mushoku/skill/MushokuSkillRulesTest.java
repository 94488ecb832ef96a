/*
 * Checks the rules that several mushoku skills share: copy chances and the kinds of skill each
 * copier may take, copy cooldowns, refusal of abilities the owner cannot pay for, damage
 * adaptation, limits on rebirth, and the one-holder rule for the demonic lineage. Most cases use a
 * fresh player spread out along x by placedPlayer. The copier helper presses a copy mode at a
 * target and fixes the copier's next random draw, so a chance can be checked on both sides of its
 * threshold.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.feature.mushoku.adaptation.data.AdaptationData;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class MushokuSkillRulesTest {
    /**
     * This counter is static and never reset, so each placed player in the class gets a new spot
     * 10 blocks farther along x.
     */
    private static int placed;

    @Test
    void copyChancesFollowTheCopierAndItsMastery() {
        // Each roll sits on one side of the chance named in the message: the unmastered originator
        // at 45% fails a 0.50 roll, while mastered at 65% it passes 0.50 and fails 0.70.
        ManasSkill extra = ExtraSkills.MAGIC_SENSE.get();
        assertFalse(copies("originator", false, 0.50, extra), "45%");
        assertTrue(copies("originator", true, 0.50, extra), "65% mastered");
        assertFalse(copies("originator", true, 0.70, extra));
        assertTrue(copies("technique_god_laplace", false, 0.70, extra), "80%");
        assertFalse(copies("technique_god_laplace", false, 0.85, extra));
        assertTrue(copies("technique_god_laplace", true, 0.999, extra), "always once mastered");
        assertTrue(copies("dragon_king", false, 0.20, extra), "25%");
        assertFalse(copies("dragon_king", false, 0.30, extra));
        assertFalse(copies("dragon_god_orsted", false, 0.75, extra), "70%");
        assertTrue(copies("dragon_god_orsted", true, 0.75, extra), "90% mastered");
        assertTrue(copies("magic_god_laplace", false, 0.999, extra), "Laplace never fails");
    }

    @Test
    void eachCopierTakesOnlyTheKindsOfSkillItMay() {
        // A roll of 0.0 takes chance out of the check, so these cases fail only because of the
        // kind of skill wanted.
        ManasSkill unique = skill("fencer"), ultimate = skill("sword_god_gal_farion"), magic = MisariaMagics.DETOXIFICATION.get();
        assertFalse(copies("dragon_king", true, 0.0, unique), "Dragon King: no uniques");
        assertTrue(copies("dragon_king", true, 0.0, magic), "but magic");
        assertTrue(copies("dragon_god_orsted", true, 0.0, unique), "Dragon God: uniques");
        assertFalse(copies("dragon_god_orsted", true, 0.0, ultimate), "but no ultimates");
        assertFalse(copies("technique_god_laplace", false, 0.0, unique), "Technique God: uniques only once mastered");
        assertTrue(copies("technique_god_laplace", true, 0.0, unique));
        assertFalse(copies("technique_god_laplace", true, 0.0, magic), "and never magic");
    }

    @Test
    void copyCooldownsAreShorterAfterAFailure() {
        ManasSkill extra = ExtraSkills.MAGIC_SENSE.get();
        // A failed copy sets a quarter of the full cooldown, with the fraction dropped: 45 / 4 =
        // 11.25 becomes 11, and 60 / 4 = 15; a roll of 0.0 succeeds and sets the full 30 or 45.
        assertEquals(11, copier("technique_god_laplace", false, 0.9, extra, 0).getCoolDown(0), "45 s / 4");
        assertEquals(30, copier("technique_god_laplace", true, 0.0, extra, 0).getCoolDown(0));
        assertEquals(15, copier("originator", false, 0.9, extra, 0).getCoolDown(0), "60 s / 4");
        assertEquals(45, copier("originator", true, 0.0, extra, 0).getCoolDown(0));
        assertEquals(20, copier("magic_god_laplace", true, 0.0, extra, 1).getCoolDown(1), "Laplace uses slot 1");
        assertEquals(5, copier("dragon_king", false, 0.9, extra, 2).getCoolDown(2));
        // The dragon god cannot take an ultimate, so the attempt counts as a failure and the short
        // cooldown of 5 applies.
        assertEquals(5, copier("dragon_god_orsted", false, 0.0, skill("sword_god_gal_farion"), 2).getCoolDown(2), "nothing to copy");
    }

    @Test
    void abilitiesDoNothingWhenTheirCostCannotBePaid() {
        ServerPlayer user = placedPlayer(energise(TestHost.join(), 100_000));
        ManasSkillInstance trickster = learn(user, "trickster");
        // At 499 aura the feint, which costs 500, must neither take effect nor start its cooldown;
        // at 800 it goes through and leaves 800 - 500 = 300.
        TensuraStorages.getExistenceFrom(user).setAura(499);
        skills(user).handleSkillPress(trickster, 0, 0);
        assertFalse(user.hasEffect(MobEffects.INVISIBILITY) || trickster.onCoolDown(0), "feint needs 500 aura");
        TensuraStorages.getExistenceFrom(user).setAura(800);
        skills(user).handleSkillPress(trickster, 0, 0);
        assertEquals(300, TensuraStorages.getExistenceFrom(user).getAura(), 1e-6);

        // With aura at zero, mode 2 must still run and start its cooldown.
        ServerPlayer scholar = placedPlayer(energise(TestHost.join(), 100_000));
        scholar.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(0);
        TensuraStorages.getExistenceFrom(scholar).setAura(0);
        ManasSkillInstance god = learn(scholar, "education_god_quagmire");
        skills(scholar).handleSkillPress(god, 0, 2);
        // 9,000 of the 100,000 maximum is 9%, below the 10% that mode 0 needs, so it must neither
        // run nor take any magicule.
        TensuraStorages.getExistenceFrom(scholar).setMagicule(9_000);
        skills(scholar).handleSkillPress(god, 0, 0);
        assertTrue(god.onCoolDown(2) && !god.onCoolDown(0), "refresh needs 10% of the maximum");
        assertEquals(9_000, magicule(scholar), 1e-6);
    }

    @Test
    void adaptationReducesRepeatedDamageUpToImmunityOnlyWhileToggled() {
        ServerPlayer user = placedPlayer(energise(TestHost.join(), 100_000));
        ManasSkillInstance god = learn(user, "dragon_god_orsted");
        assertTrue(skills(user).handleSkillToggle(god));
        // Setting 39 recorded hits makes the next hit the 40th, which keeps e^-1 of the damage: 10
        // × 0.368 ≈ 3.68.
        AdaptationData.setHits(user, "generic", 39);
        assertEquals(10 * Math.exp(-1), lose(user, 10), 1e-3, "the 40th hit: 1 - e^-1 off");
        AdaptationData.setHits(user, "generic", 199);
        assertEquals(0, lose(user, 10), 1e-6, "immune from the 200th hit");
        skills(user).handleSkillToggle(god);
        assertEquals(10, lose(user, 10), 1e-6, "no adaptation while untoggled");
        // 199 set, plus the immune hit, plus the untoggled hit gives 201, so hits are counted even
        // while the toggle is off.
        assertEquals(201, AdaptationData.hits(user, "generic"), "hits still recorded");
    }

    @Test
    void rebirthsAreLimitedByChargesCooldownsAndAntiRegeneration() {
        ServerPlayer orsted = placedPlayer(energise(TestHost.join(), 100_000));
        ManasSkillInstance dragonGod = learn(orsted, "dragon_god_orsted");
        skills(orsted).handleSkillToggle(dragonGod);
        // Magicule is refilled before each lethal hit, so the tenth rebirth is limited by charges
        // and not by what it costs.
        for (int charge = 0; charge < 10; charge++) {
            TensuraStorages.getExistenceFrom(orsted).setMagicule(100_000);
            assertTrue(survives(orsted), "rebirth " + (charge + 1));
        }
        TensuraStorages.getExistenceFrom(orsted).setMagicule(100_000);
        assertFalse(survives(orsted), "ten charges a cycle");

        ServerPlayer king = placedPlayer(energise(TestHost.join(), 100_000));
        skills(king).handleSkillToggle(learn(king, "dragon_king"));
        assertTrue(survives(king));
        assertFalse(survives(king), "then a 300 s cooldown");

        ServerPlayer sealed = placedPlayer(energise(TestHost.join(), 100_000));
        skills(sealed).handleSkillToggle(learn(sealed, "dragon_king"));
        sealed.addEffect(new MobEffectInstance(MisariaMobEffects.ANTI_REGENERATION, 200));
        assertFalse(survives(sealed), "anti-regeneration prevents rebirth");

        ServerPlayer laplace = placedPlayer(energise(TestHost.join(), 100_000));
        skills(laplace).handleSkillToggle(learn(laplace, "magic_god_laplace"));
        for (int charge = 0; charge < 3; charge++) assertTrue(survives(laplace), "reincarnation " + (charge + 1));
        assertFalse(survives(laplace), "three charges");
    }

    @Test
    void onlyOnePlayerHoldsTheDemonicLineageWhileTrulyUnique() {
        // The game rule is server-wide, so the finally block turns it off again even if an
        // assertion fails.
        var rule = TestHost.server().overworld().getGameRules().getRule(TensuraGameRules.TRULY_UNIQUE);
        rule.set(true, TestHost.server());
        try {
            ServerPlayer first = placedPlayer(energise(TestHost.join(), 100_000)), second = placedPlayer(energise(TestHost.join(), 100_000));
            learn(first, "demonic_soul");
            assertFalse(skills(second).learnSkill(skill("demonic_soul")));
            assertFalse(skills(second).learnSkill(skill("demon_god_laplace")), "the whole lineage");
            learn(first, "demon_god_laplace");
            // Both lineage skills must be forgotten before the second player may learn one.
            skills(first).forgetSkill(skill("demonic_soul"));
            skills(first).forgetSkill(skill("demon_god_laplace"));
            assertTrue(skills(second).learnSkill(skill("demon_god_laplace")), "free once released");
            skills(second).forgetSkill(skill("demon_god_laplace"));
        } finally {
            rule.set(false, TestHost.server());
        }
    }

    /**
     * Passing -1 lets copier choose the copier's default mode; the result is whether the copier's
     * owner now holds the wanted skill.
     */
    private static boolean copies(String copier, boolean mastered, double roll, ManasSkill wanted) {
        return skills(copier(copier, mastered, roll, wanted, -1).getOwningStorage().getOwner()).getSkill(wanted).isPresent();
    }

    /** A fresh copier looks at a fresh target holding the wanted skill and presses its copy mode; its next random draw is roll. */
    private static ManasSkillInstance copier(String copier, boolean mastered, double roll, ManasSkill wanted, int mode) {
        // The target is not placed along x but moved four blocks along +z from the user, which
        // faces that way at yaw 0.
        ServerPlayer user = placedPlayer(energise(TestHost.join(), 100_000)), target = energise(TestHost.join(), 100_000);
        target.moveTo(user.getX(), user.getY(), user.getZ() + 4, 0, 0);
        target.setNoGravity(true);
        skills(target).learnSkill(wanted);
        ManasSkillInstance instance = learn(user, copier);
        if (mastered) instance.setMastery(instance.getMaxMastery());
        // Seeds are tried upward until the first nextDouble of a java.util.Random built on the
        // seed lies within 0.01 of roll; a roll of 0.50 accepts any draw from 0.49 to 0.51.
        long seed = 0;
        while (Math.abs(new Random(seed).nextDouble() - roll) > 0.01) seed++;
        user.getRandom().setSeed(seed);
        // Dragon copiers copy with mode 2, the magic god with mode 1, and the rest with mode 0.
        int copyMode = mode >= 0 ? mode : switch (copier) {
            case "dragon_king", "dragon_god_orsted" -> 2;
            case "magic_god_laplace" -> 1;
            default -> 0;
        };
        skills(user).handleSkillPress(instance, 0, copyMode);
        return instance;
    }

    private static ServerPlayer placedPlayer(ServerPlayer player) {
        // The nth call, counting from 0, puts the player at x = 15000.5 + 10n; the third call
        // lands at 15020.5.
        player.moveTo(15000.5 + 10 * placed++, 100, 15000.5, 0, 0);
        player.setNoGravity(true);
        return player;
    }

    /**
     * Full health and a zeroed invulnerableTime make each call measure one hit from the same
     * start; without the reset, a hit landing within the damage-immunity window after the last one
     * would be cut down or ignored.
     */
    private static float lose(ServerPlayer player, float damage) {
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().generic(), damage);
        return player.getMaxHealth() - player.getHealth();
    }

    private static boolean survives(ServerPlayer player) {
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
        // 1.0E7 is far beyond the health these players have, so a player survives only if
        // something stops the death.
        player.hurt(player.damageSources().generic(), 1.0E7F);
        return player.isAlive();
    }
}
