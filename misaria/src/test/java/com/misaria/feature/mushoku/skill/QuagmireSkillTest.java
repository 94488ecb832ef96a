/*
 * Drives the skill registered as "quagmire" through one player's session. Learning it raises the
 * magicule regeneration multiplier by exactly 1. Pressing it gives the user Detoxification, a
 * magic that a nearby caster has just pressed. Toggling it on quadruples ability learning gain,
 * sets melee auto-dodge to 20 and grants chant annulment, and toggling it off restores all three.
 * The caster's press has to come before the user's press, because the user's press needs a held
 * magic to appraise.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.MagicUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class QuagmireSkillTest {
    @Test
    void quagmireAppraisesAHeldMagicAndItsToggleGivesProdigyAndDodge() {
        ServerPlayer user = TestHost.join(), caster = TestHost.join();
        user.moveTo(13000.5, 100, 13000.5, 0, 0);
        caster.moveTo(13000.5, 100, 13005.5, 0, 0);
        energise(caster, 100_000);
        energise(user, 100_000);
        SkillStorage casterSkills = skills(caster);
        casterSkills.learnSkill(MisariaMagics.DETOXIFICATION.get());
        // The caster, 5 blocks away along z, presses Detoxification here so that it is held when
        // quagmire is pressed below.
        casterSkills.handleSkillPress(casterSkills.getSkill(MisariaMagics.DETOXIFICATION.get()).orElseThrow(), 0, 0);

        SkillStorage skills = skills(user);
        // The value is read before learning, so the check after learning is relative: a baseline
        // of 1.0 must become 2.0.
        double regen = user.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        assertTrue(skills.learnSkill(skill("quagmire")));
        assertEquals(regen + 1, user.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), 1e-9, "mana font");
        ManasSkillInstance quagmire = skills.getSkill(skill("quagmire")).orElseThrow();
        skills.handleSkillPress(quagmire, 0, 0);
        // The failure message carries the user's received chat, which shows why no magic was
        // copied.
        assertTrue(skills.getSkill(MisariaMagics.DETOXIFICATION.get()).isPresent(), user.getReceivedMessages().toString());

        double learning = user.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN);
        assertTrue(skills.handleSkillToggle(quagmire));
        // Attributes are checked only after a tick, so the toggle's modifiers apply on the tick
        // and not at the toggle call; a learning gain of 1.5 must read 6.0.
        TestHost.server().tick(1);
        assertEquals(learning * 4, user.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN), 1e-9);
        assertEquals(20, user.getAttributeValue(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE), 1e-9);
        assertTrue(MagicUtils.hasChantAnnulment(user), "chant annulment while toggled");
        skills.handleSkillToggle(quagmire);
        // Chant annulment ends at the toggle call itself, while the attribute values need another
        // tick to return to baseline.
        assertFalse(MagicUtils.hasChantAnnulment(user));
        TestHost.server().tick(1);
        assertEquals(learning, user.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN), 1e-9);
        assertEquals(0, user.getAttributeValue(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE), 1e-9);
    }
}
