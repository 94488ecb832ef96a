/*
 * Tests that the Adventurer's skill-stealing press honours the configured copy and steal lists. A
 * skill id blocked on the Adventurer's own steal list stops the take, and so does a category
 * blocked on the global player copy list. Once both are cleared, with player stealing switched
 * off, the thief gains the skill while the victim keeps it. The config objects are shared static
 * state, so every value changed here is put back in the finally block.
 */
package com.misaria.platform.config;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.skill.AdventurerSkill;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CopyRulesTest {
    @Test
    void theAdventurersTheftFollowsTheCopyAndStealLists() {
        ServerPlayer thief = TestHost.join(), victim = TestHost.join();
        // Both players share an x coordinate far from the other tests, and the victim stands three
        // blocks further along z, so the Adventurer's press has a nearby player to take from.
        thief.moveTo(16000.5, 100, 16000.5, 0, 0);
        victim.moveTo(16000.5, 100, 16003.5, 0, 0);
        Skills loot = SkillAPI.getSkillsFrom(victim);
        // The thief's storage is cast to SkillStorage so the test can call handleSkillPress on it.
        SkillStorage own = (SkillStorage) SkillAPI.getSkillsFrom(thief);
        loot.learnSkill(ExtraSkills.MAGIC_SENSE.get());
        own.learnSkill(MisariaSkills.ADVENTURER.get());
        ManasSkillInstance adventurer = own.getSkill(MisariaSkills.ADVENTURER.get()).orElseThrow();
        String magicSense = ExtraSkills.MAGIC_SENSE.get().getRegistryName().toString();
        // Steal rules for the adventurer entry's player list; this same object is changed and
        // restored below.
        CopyRulesConfig.Rules adventurerSteals = CopyRulesConfig.SKILLS.get("adventurer").players.steal;
        try {
            adventurerSteals.blockedSkillIds.set(List.of(magicSense));
            own.handleSkillPress(adventurer, 0, AdventurerSkill.STEAL_SKILL);
            assertTrue(own.getSkill(ExtraSkills.MAGIC_SENSE.get()).isEmpty(), "the adventurer's steal list blocks it");

            adventurerSteals.blockedSkillIds.set(List.of());
            // With player stealing off, the same press is expected to copy rather than take. That
            // is why the category block sits on the copy list and why the last assertion still
            // finds Magic Sense on the victim.
            CopyRulesConfig.PLAYER_SKILL_STEAL.set(false);
            CopyRulesConfig.GLOBAL.players.copy.blockedCategories.set(List.of("extra"));
            own.handleSkillPress(adventurer, 0, AdventurerSkill.STEAL_SKILL);
            assertTrue(own.getSkill(ExtraSkills.MAGIC_SENSE.get()).isEmpty(), "the global copy list blocks its category");

            CopyRulesConfig.GLOBAL.players.copy.blockedCategories.set(List.of());
            own.handleSkillPress(adventurer, 0, AdventurerSkill.STEAL_SKILL);
            assertTrue(own.getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent());
            assertTrue(loot.getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent(), "copied from a player, not stolen");
        } finally {
            // Runs even when an assertion fails, so later tests do not inherit a blocked id, a
            // blocked category or disabled stealing.
            adventurerSteals.blockedSkillIds.set(List.of());
            CopyRulesConfig.GLOBAL.players.copy.blockedCategories.set(List.of());
            CopyRulesConfig.PLAYER_SKILL_STEAL.set(true);
        }
    }
}
