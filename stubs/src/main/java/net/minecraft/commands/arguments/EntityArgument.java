// Stand-in for the game's EntityArgument: a player argument given by name, @s (the sender) or @p (the nearest player).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument player() { return new EntityArgument(true, true); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            text = "@" + reader.readUnquotedString();
        } else {
            text = reader.readUnquotedString();
        }
        if (text.isEmpty() || text.equals("@")) throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        // Only @s and @p are accepted here; the game also parses @a, @e and @r, as well as
        // bracketed selector options.
        if (text.startsWith("@") && !text.equals("@s") && !text.equals("@p")) {
            throw new CommandSyntaxException("Unknown selector type '" + text + "'", reader.getString(), start);
        }
        return new EntitySelector(text);
    }
}
