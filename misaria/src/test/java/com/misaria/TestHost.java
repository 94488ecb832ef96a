package com.misaria;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * Loads the mod the way the start does (the stand-in loader, then the stand-in server on a fresh
 * world folder), once per test JVM. The side is the "misaria.dist" property (dedicated server by
 * default).
 */
public final class TestHost {
    private static Path gameDir;
    private static DedicatedServer server;
    private static int players;

    /** The client (of a CLIENT-side load) joins as this player, as the game's client would (see Minecraft.connect). */
    public static LocalPlayer connect(ServerPlayer player) {
        return Minecraft.getInstance().connect(player, false);
    }

    public static synchronized DedicatedServer server() {
        if (server == null) {
            try {
                gameDir = Files.createTempDirectory("misaria-host");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ModLoader.load(Dist.valueOf(System.getProperty("misaria.dist", "DEDICATED_SERVER")), gameDir);
            server = new DedicatedServer(gameDir.resolve("world")).start();
            server.setConsole(message -> { });
        }
        return server;
    }

    public static Path gameDir() {
        server();
        return gameDir;
    }

    /** A player with a name of its own joins the server. */
    public static ServerPlayer join() {
        return server().join("Player" + ++players);
    }

    public static ServerPlayer op(ServerPlayer player) {
        server().getPlayerList().op(player.getGameProfile());
        return player;
    }

    /** Runs a command as the player and returns the feedback it received, one message a line. */
    public static String run(ServerPlayer player, String command) {
        return feedback(player.getReceivedMessages(), server().createCommandSourceStack(player), command);
    }

    /** Runs a command as the console and returns its feedback. */
    public static String console(String command) {
        return feedback(server().consoleMessages(), server().createCommandSourceStack(), command);
    }

    private static String feedback(List<Component> messages, CommandSourceStack source, String command) {
        int before = messages.size();
        server().runCommand(source, command);
        return messages.subList(before, messages.size()).stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    private TestHost() {}
}
