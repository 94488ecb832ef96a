/*
 * Registers /water arts, which reports the executing player's water art progress as one coloured
 * row per art and then a mastered-of-total summary line. A non-player source gets a translated
 * failure and result 0.
 */
package com.misaria.platform.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.misaria.feature.water.data.WaterStyleData;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /water arts}: lists each water art's progress for the executing player.
 */
final class WaterArtsCommands {
  private WaterArtsCommands() {}

  static LiteralArgumentBuilder<CommandSourceStack> command() {
    return Commands.literal("water").then(Commands.literal("arts")
        .executes(context -> show(context.getSource())));
  }

  private static int show(CommandSourceStack source) {
    final ServerPlayer player;
    try {
      player = source.getPlayerOrException();
    } catch (CommandSyntaxException exception) {
      source.sendFailure(Component.translatable("command.misaria.player_only"));
      return 0;
    }
    // Status is read as mastered first, then learned, so an art that is both shows as mastered in
    // gold.
    final var progress = WaterStyleData.progressSnapshot(player);
    int mastered = 0;
    int total = 0;
    for (final WaterStyleData.Art art : WaterStyleData.Art.values()) {
      // This art is left out of both the rows and the total, so the summary counts only the
      // remaining arts.
      if (art == WaterStyleData.Art.DEPRIVATION_SWORD_KINGDOM) continue;
      total++;
      if (progress.mastered(art)) mastered++;
      final String status = progress.mastered(art) ? "mastered"
          : progress.learned(art) ? "learned" : "unlearned";
      final ChatFormatting color = progress.mastered(art) ? ChatFormatting.GOLD
          : progress.learned(art) ? ChatFormatting.GREEN : ChatFormatting.GRAY;
      // The false flag keeps each row from being broadcast to other operators.
      source.sendSuccess(() -> Component.translatable("command.misaria.water.arts.row",
          Component.translatable("misaria.skill.mode.water_saint." + art.id()),
          Component.translatable("command.misaria.water.arts." + status)).withStyle(color), false);
    }
    // Copies into final locals because the supplier lambda can only capture effectively final
    // values; with five counted arts and two mastered, the summary gets 2 and 5.
    final int masteredCount = mastered;
    final int requiredCount = total;
    source.sendSuccess(() -> Component.translatable("command.misaria.water.arts.final",
        masteredCount, requiredCount).withStyle(ChatFormatting.AQUA), false);
    return 1;
  }
}
