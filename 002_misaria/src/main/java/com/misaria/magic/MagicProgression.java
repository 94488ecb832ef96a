/*
 * Unlocks advanced magic for a player on ticks divisible by 20. Each unlock needs the player's
 * maximum EP at or above a configured threshold, plus mastery of prerequisite magic. Some
 * prerequisites are skills granted here, such as advanced detoxification, divination and time
 * stop, so those chains finish over later passes once the new skill is mastered. Every pass
 * re-checks all rules, and grant skips skills the player already holds, so repeated passes do not
 * grant again.
 */
package com.misaria.magic;

import com.misaria.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.util.EpQueries;
import com.misaria.util.SkillGrantService;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.server.level.ServerPlayer;

public final class MagicProgression {
   private MagicProgression() {
   }

   public static void tick(ServerPlayer player) {
      if (player.tickCount % 20 != 0) {
         return;
      }

      double ep = EpQueries.maximum(player);
      MisariaMagicRaceConfig.Gravity gravity = MisariaMagicRaceConfig.VALUES.gravity;
      // Flight needs both gravity amplification magics mastered, not just one.
      if (ep >= (Long)gravity.flightEp.get() && mastered(player, MisariaMagics.GRAVITY_CIRCLE_AMPLIFICATION.get()) && mastered(player, MisariaMagics.GRAVITY_AMPLIFICATION.get())) {
         grant(player, MisariaMagics.FLIGHT.get());
      }
      if (ep >= (Long)gravity.almightyPushEp.get() && mastered(player, MisariaMagics.PUSH.get())) {
         grant(player, MisariaMagics.ALMIGHTY_PUSH.get());
      }
      if (ep >= (Long)gravity.almightyPullEp.get() && mastered(player, MisariaMagics.PULL.get())) {
         grant(player, MisariaMagics.ALMIGHTY_PULL.get());
      }

      if (ep >= (Long)MisariaMagicRaceConfig.VALUES.detox.advancedEp.get() && mastered(player, MisariaMagics.DETOXIFICATION.get())) {
         grant(player, MisariaMagics.ADVANCED_DETOXIFICATION.get());
      }
      if (ep >= (Long)MisariaMagicRaceConfig.VALUES.detox.divineEp.get() && mastered(player, MisariaMagics.ADVANCED_DETOXIFICATION.get())) {
         grant(player, MisariaMagics.DIVINE_DETOXIFICATION.get());
      }

      // Time magic is left out of this count but included in the divination count below.
      int nonTimeMastered = countMasteredMagic(player, false);
      if (ep >= (Long)MisariaMagicRaceConfig.VALUES.disturb.ep.get() && nonTimeMastered >= (Integer)MisariaMagicRaceConfig.VALUES.disturb.masteredMagic.get()) {
         grant(player, MisariaMagics.DISTURB_MAGIC.get());
      }
      if (ep >= (Long)MisariaMagicRaceConfig.VALUES.time.divinationEp.get() && countMasteredMagic(player, true) >= (Integer)MisariaMagicRaceConfig.VALUES.time.divinationMagicMasteryCount.get()) {
         grant(player, MisariaMagics.DIVINATION.get());
      }
      // Time stop also needs every registered magic mastered, apart from time magic and time
      // reverse.
      if (ep >= (Long)MisariaMagicRaceConfig.VALUES.time.timeStopEp.get() && mastered(player, MisariaMagics.DIVINATION.get()) && allRegistryMagicMastered(player, false)) {
         grant(player, MisariaMagics.TIME_STOP.get());
      }
      // The enable flag is checked first, so a disabled time reverse skips the registry scan.
      if ((Boolean)MisariaMagicRaceConfig.VALUES.time.enableTimeReverse.get() && ep >= (Long)MisariaMagicRaceConfig.VALUES.time.timeReverseEp.get() && mastered(player, MisariaMagics.TIME_STOP.get()) && allRegistryMagicMastered(player, true)) {
         grant(player, MisariaMagics.TIME_REVERSE.get());
      }

   }

   private static void grant(ServerPlayer player, ManasSkill skill) {
      if (!SkillUtils.hasSkill(player, skill)) {
         SkillGrantService.grant(player, skill, false, true);
      }

   }

   private static boolean mastered(ServerPlayer player, ManasSkill skill) {
      return SkillUtils.isSkillMastered(player, skill);
   }

   /**
    * Counts only learned skills that are Magic and mastered by this player.
    */
   private static int countMasteredMagic(ServerPlayer player, boolean includeTime) {
      int count = 0;

      for(ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
         if (instance.getSkill() instanceof Magic && (includeTime || !TimeMagics.isTimeMagic(instance.getSkill())) && instance.isMastered(player)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Walks the whole skill registry, not just learned skills, so any registered Magic the player
    * lacks makes this false. Time reverse is always skipped; other time magic is only required
    * when includingTimeStop is true. An empty registry gives true.
    */
   private static boolean allRegistryMagicMastered(ServerPlayer player, boolean includingTimeStop) {
      for(ManasSkill skill : SkillAPI.getSkillRegistry()) {
         if (skill instanceof Magic && skill != MisariaMagics.TIME_REVERSE.get()) {
            if (!includingTimeStop && TimeMagics.isTimeMagic(skill)) {
               continue;
            }

            if (!SkillUtils.isSkillMastered(player, skill)) {
               return false;
            }
         }
      }

      return true;
   }
}
