/*
 * This tells a server player once per lineage that an evolution path is ready, with a clickable
 * chat line that runs the confirm command for that path. It runs only when both evolution config
 * switches are on, and only on ticks divisible by 100. A notified flag in player data, kept per
 * lineage, suppresses repeats. The flag is cleared whenever the path is unavailable or ineligible,
 * so the player is told again after qualifying anew.
 */
package com.misaria.feature.mushoku.event;

import com.misaria.platform.command.MisariaCommands;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class MisariaEvolution {
    private MisariaEvolution() {
    }

    public static void tick(ServerPlayer player) {
        if (!MisariaConfig.VALUES.evolutionNotifications.get()
                || !MisariaConfig.VALUES.allowPlayerEvolution.get()
                || player.tickCount % 100 != 0) {
            return;
        }

        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        for (MisariaCommands.Path path : MisariaCommands.paths()) {
            if (!path.availableTo(player)) {
                MisariaPlayerData.setEvolutionNotified(player, path.lineageId(), false);
                continue;
            }

            // Every listed unique must be owned; an empty uniques list counts as met, because
            // allMatch is true for an empty stream.
            boolean hasPrerequisites = path.uniques().stream()
                    .allMatch(skill -> skills.getSkill(skill).isPresent());
            // A player who already owns the path's ultimate skill is not eligible, even with every
            // prerequisite.
            boolean eligible = hasPrerequisites
                    && skills.getSkill(path.ultimate()).isEmpty()
                    && MisariaCommands.requirementsMet(path, player);
            if (!eligible) {
                MisariaPlayerData.setEvolutionNotified(player, path.lineageId(), false);
                continue;
            }

            if (MisariaPlayerData.wasEvolutionNotified(player, path.lineageId())) {
                continue;
            }

            Component message = Component.translatable(
                            "message.misaria.evolution.ready",
                            path.precursorName())
                    .withStyle(ChatFormatting.RED)
                    .append(Component.translatable("message.misaria.evolution.begin")
                            .withStyle(style -> style
                                    .withColor(ChatFormatting.RED)
                                    .withUnderlined(true)
                                    .withClickEvent(new ClickEvent(
                                            ClickEvent.Action.RUN_COMMAND,
                                            "/misaria confirmEvolution " + path.commandArgument()))));
            player.sendSystemMessage(message);
            // The flag is set after sending, so later checks skip this lineage until eligibility
            // is lost and the flag is cleared.
            MisariaPlayerData.setEvolutionNotified(player, path.lineageId(), true);
        }
    }
}
