/*
 * Builds the "ally" command tree and handles its five subcommands, each of which reads or changes
 * the executing player's ally data through MisariaPlayerData. Each handler first resolves the
 * executing player with player() and returns 0 when the source is not a player. Results are
 * reported through translatable chat messages, and the int returned to Brigadier is positive on
 * success.
 */
package com.misaria.platform.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.misaria.shared.persistence.MisariaPlayerData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class AllyCommands {
    private AllyCommands() {}

    /**
     * The add branch takes an entity selector, so its target must be an online player. The remove
     * branch takes a plain word, so an ally can be removed by name whether or not that player is
     * online.
     */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("ally")
                .then(Commands.literal("add")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> add(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ctx -> remove(ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("clear")
                        .executes(ctx -> clear(ctx.getSource())))
                .then(Commands.literal("allDamage")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> setAllDamage(ctx.getSource(), BoolArgumentType.getBool(ctx, "enabled")))));
    }

    private static int add(CommandSourceStack source, ServerPlayer target) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        // This is a reference comparison, so it is true only when the selector resolved to the
        // same ServerPlayer instance as the sender.
        if (owner == target) {
            source.sendFailure(Component.translatable("command.misaria.ally.self"));
            return 0;
        }
        // Duplicates are rejected here first, so a false result from addAlly below is reported as
        // the ally list being full.
        if (MisariaPlayerData.hasAlly(owner, target)) {
            source.sendFailure(Component.translatable("command.misaria.ally.exists", target.getGameProfile().getName()));
            return 0;
        }
        if (!MisariaPlayerData.addAlly(owner, target)) {
            source.sendFailure(Component.translatable("command.misaria.ally.full", MisariaPlayerData.maxAllies()));
            return 0;
        }
        // Passing false to sendSuccess keeps the message to the sender and does not broadcast it
        // to operators.
        source.sendSuccess(() -> Component.translatable("command.misaria.ally.added", target.getGameProfile().getName()).withStyle(ChatFormatting.GREEN), false);
        // The added player is told who allied them, but nothing is sent to them on removal.
        target.sendSystemMessage(Component.translatable("command.misaria.ally.notified", owner.getGameProfile().getName()).withStyle(ChatFormatting.AQUA));
        return 1;
    }

    private static int remove(CommandSourceStack source, String targetName) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        // Removal matches by the typed name string, so the failure message echoes that exact
        // input.
        if (!MisariaPlayerData.removeAlly(owner, targetName)) {
            source.sendFailure(Component.translatable("command.misaria.ally.missing", targetName));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("command.misaria.ally.removed", targetName).withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    private static int list(CommandSourceStack source) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        List<String> names = MisariaPlayerData.allyNames(owner);
        // An empty list still counts as success and returns 1, not the ally count of 0.
        if (names.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.misaria.ally.empty"), false);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable("command.misaria.ally.list", names.size(), MisariaPlayerData.maxAllies(), Component.literal(String.join(", ", names)).withStyle(ChatFormatting.AQUA)), false);
        // The result is the number of allies, so three allies returns 3.
        return names.size();
    }

    private static int clear(CommandSourceStack source) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        // The removed count is only shown in the message, and the command returns 1 even when
        // nothing was cleared.
        int removed = MisariaPlayerData.clearAllies(owner);
        source.sendSuccess(() -> Component.translatable("command.misaria.ally.cleared", removed).withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    private static int setAllDamage(CommandSourceStack source, boolean enabled) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        MisariaPlayerData.setProtectsAllDamage(owner, enabled);
        // The translation key is built from the flag, so true selects the ".on" key in green and
        // false selects the ".off" key in yellow.
        source.sendSuccess(() -> Component.translatable("command.misaria.ally.all_damage." + (enabled ? "on" : "off")).withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        return 1;
    }

    // Resolves the executing player, reporting a failure when the source is not a player.
    private static ServerPlayer player(CommandSourceStack source) {
        try {
            return source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.translatable("command.misaria.player_only"));
            return null;
        }
    }
}
