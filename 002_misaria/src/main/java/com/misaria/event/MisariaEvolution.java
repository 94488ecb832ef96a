/*
 * Every 100 ticks, when both evolution notifications and player evolution are enabled, checks each
 * evolution path for this player. A path is ready when all its unique skills are held, its
 * ultimate is not, its requirements are met and no notice was recorded for it. A ready path gets a
 * red chat message with a clickable link that runs the confirm command for that path id.
 */
package com.misaria.event;

import com.misaria.command.MisariaCommands;
import com.misaria.config.MisariaConfig;
import com.misaria.data.MisariaPlayerData;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class MisariaEvolution {
    public static void tick(ServerPlayer player) {
        if (!MisariaConfig.VALUES.evolutionNotifications.get() || !MisariaConfig.VALUES.allowPlayerEvolution.get() || player.tickCount % 100 != 0) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (MisariaCommands.Path path : MisariaCommands.paths()) {
            if (path.uniques().stream().allMatch(skill -> storage.getSkill(skill).isPresent())
                    && storage.getSkill(path.ultimate()).isEmpty()
                    && !MisariaPlayerData.wasEvolutionNotified(player, path.id())
                    && MisariaCommands.requirementsMet(path, player)) {
                Component message = Component.literal(path.ultimate().getName().getString() + " is ready to be obtained. ").withStyle(ChatFormatting.RED)
                        .append(Component.literal("[Begin Evolution]").withStyle(style -> style
                        .withColor(ChatFormatting.RED)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/misaria confirmEvolution " + path.id()))));
                player.sendSystemMessage(message);
                // The notice flag is set right after sending and is never cleared here. A later
                // tick, even after the player loses and regains the skills, will not resend it.
                MisariaPlayerData.setEvolutionNotified(player, path.id(), true);
            }
        }
    }

    private MisariaEvolution() {
    }
}
