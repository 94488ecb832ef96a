// Stand-in for the game's teleport command: "tp <x> <y> <z>" moves the executing entity within its level (NeoForge posts EntityTeleportEvent.TeleportCommand first).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public final class TeleportCommand {
    private TeleportCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"tp", "teleport"}) {
            // Only absolute x, y and z that move the executing entity are accepted in this stub;
            // the game's command also takes target entities, a destination entity, relative ~ and
            // ^ coordinates and rotations.
            dispatcher.register(Commands.literal(name).requires(source -> source.hasPermission(2))
                    .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                            .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                    .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                            .executes(TeleportCommand::teleport)))));
        }
    }

    private static int teleport(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Entity entity = context.getSource().getEntityOrException();
        EntityTeleportEvent.TeleportCommand event = NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(entity,
                DoubleArgumentType.getDouble(context, "x"), DoubleArgumentType.getDouble(context, "y"), DoubleArgumentType.getDouble(context, "z")));
        if (event.isCanceled()) return 0;
        entity.teleportTo(context.getSource().getLevel(), event.getTargetX(), event.getTargetY(), event.getTargetZ(),
                java.util.Set.of(), entity.getYRot(), entity.getXRot());
        return 1;
    }
}
