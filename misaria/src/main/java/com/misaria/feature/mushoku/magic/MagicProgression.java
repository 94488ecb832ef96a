/*
 * Hands out gravity, detoxification, Disturb Magic and time spells automatically, checked once per
 * second per server player. Each gate compares the player's maximum EP with a config threshold and
 * adds a prerequisite: named skills mastered, a count of mastered magic, or every registered magic
 * mastered. Granting skips skills already held, so a gate that stays satisfied does nothing on
 * later passes. Every prerequisite requires mastery rather than mere ownership, so a skill granted
 * earlier in the same pass cannot unlock a later one until the player masters it.
 */
package com.misaria.feature.mushoku.magic;

import com.misaria.feature.time.magic.TimeMagics;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.platform.config.WaterStyleConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.progression.SkillGrantService;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.server.level.ServerPlayer;

/** EP/mastery gates for automatic Gravity, Detoxification, Disturb Magic and Time unlocks. */
public final class MagicProgression {
    public static void tick(ServerPlayer player) {
        // Runs only on ticks divisible by 20, which is once per second at the normal 20 ticks per
        // second.
        if (player.tickCount % 20 != 0) return;
        double maximumEp = EpQueries.maximum(player);
        var gravity = MisariaMagicRaceConfig.VALUES.gravity;
        // Flight needs both Gravity Circle Amplification and Gravity Amplification mastered.
        if (maximumEp >= gravity.flightEp.get()
                && mastered(player, MisariaMagics.GRAVITY_CIRCLE_AMPLIFICATION.get())
                && mastered(player, MisariaMagics.GRAVITY_AMPLIFICATION.get())) {
            grant(player, MisariaMagics.FLIGHT.get());
        }
        if (maximumEp >= gravity.almightyPushEp.get() && mastered(player, MisariaMagics.PUSH.get())) {
            grant(player, MisariaMagics.ALMIGHTY_PUSH.get());
        }
        // Planetary Devastation depends on Gravity Boulder, which is granted further down. That
        // order is harmless because Gravity Boulder must also be mastered first.
        if (maximumEp >= gravity.almightyPullEp.get()
                && mastered(player, MisariaMagics.PULL.get())
                && mastered(player, MisariaMagics.GRAVITY_BOULDER.get())) {
            grant(player, MisariaMagics.PLANETARY_DEVASTATION.get());
        }
        // Gravity Boulder's EP threshold comes from the water-style config, not from the gravity
        // section.
        if (maximumEp >= WaterStyleConfig.VALUES.boulder.unlockMaximumEp.get()
                && mastered(player, MisariaMagics.PULL.get())
                && mastered(player, MisariaMagics.GRAVITY_AMPLIFICATION.get())) {
            grant(player, MisariaMagics.GRAVITY_BOULDER.get());
        }
        if (maximumEp >= MisariaMagicRaceConfig.VALUES.detox.advancedEp.get()
                && mastered(player, MisariaMagics.DETOXIFICATION.get())) {
            grant(player, MisariaMagics.ADVANCED_DETOXIFICATION.get());
        }
        if (maximumEp >= MisariaMagicRaceConfig.VALUES.detox.divineEp.get()
                && mastered(player, MisariaMagics.ADVANCED_DETOXIFICATION.get())) {
            grant(player, MisariaMagics.DIVINE_DETOXIFICATION.get());
        }
        // Disturb Magic counts mastered learned magic with time magic left out, for example 5
        // mastered non-time spells against a configured requirement of 5.
        int masteredNonTime = countMasteredMagic(player, false);
        if (maximumEp >= MisariaMagicRaceConfig.VALUES.disturb.ep.get()
                && masteredNonTime >= MisariaMagicRaceConfig.VALUES.disturb.masteredMagic.get()) {
            grant(player, MisariaMagics.DISTURB_MAGIC.get());
        }
        // Divination's count includes time magic.
        if (maximumEp >= MisariaMagicRaceConfig.VALUES.time.divinationEp.get()
                && countMasteredMagic(player, true)
                >= MisariaMagicRaceConfig.VALUES.time.divinationMagicMasteryCount.get()) {
            grant(player, MisariaMagics.DIVINATION.get());
        }
        // Time Stop needs Divination mastered plus every registered non-time magic mastered.
        if (maximumEp >= MisariaMagicRaceConfig.VALUES.time.timeStopEp.get()
                && mastered(player, MisariaMagics.DIVINATION.get())
                && allRegistryMagicMastered(player, false)) {
            grant(player, MisariaMagics.TIME_STOP.get());
        }
        // Time Reverse is also switched by a config flag and needs every registered magic
        // mastered, time magic included.
        if (MisariaMagicRaceConfig.VALUES.time.enableTimeReverse.get()
                && maximumEp >= MisariaMagicRaceConfig.VALUES.time.timeReverseEp.get()
                && mastered(player, MisariaMagics.TIME_STOP.get())
                && allRegistryMagicMastered(player, true)) {
            grant(player, MisariaMagics.TIME_REVERSE.get());
        }
    }

    private static void grant(ServerPlayer player, ManasSkill skill) {
        // The hasSkill check means repeated passes never grant a skill twice.
        if (!SkillUtils.hasSkill(player, skill)) SkillGrantService.grant(player, skill, false, true);
    }

    private static boolean mastered(ServerPlayer player, ManasSkill skill) {
        return SkillUtils.isSkillMastered(player, skill);
    }

    private static int countMasteredMagic(ServerPlayer player, boolean includeTime) {
        int count = 0;
        // Only learned skills that are Magic and are mastered add to the count.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkill() instanceof Magic
                    && (includeTime || !TimeMagics.isTimeMagic(instance.getSkill()))
                    && instance.isMastered(player)) count++;
        }
        return count;
    }

    private static boolean allRegistryMagicMastered(ServerPlayer player, boolean includeTime) {
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            // Time Reverse is excluded from the registry scan so that it cannot block its own
            // unlock. The method returns false at the first registered magic that is not mastered.
            if (skill instanceof Magic && skill != MisariaMagics.TIME_REVERSE.get()
                    && (includeTime || !TimeMagics.isTimeMagic(skill))
                    && !SkillUtils.isSkillMastered(player, skill)) return false;
        }
        return true;
    }

    private MagicProgression() {}
}
