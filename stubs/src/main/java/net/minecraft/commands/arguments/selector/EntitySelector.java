// Stand-in for the game's EntitySelector: a parsed player name or @s/@p, resolved against the command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) { this.text = text; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (text.equals("@s")) {
            if (source.getEntity() instanceof ServerPlayer player) return player;
            throw new CommandSyntaxException("No player was found");
        }
        ServerPlayer found = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if (text.equals("@p")) {
                if (player.level() != source.getLevel()) continue;
                double distance = player.position().distanceToSqr(source.getPosition());
                if (distance < best) {
                    best = distance;
                    found = player;
                }
            } else if (player.getGameProfile().getName().equalsIgnoreCase(text)) {
                return player;
            }
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
