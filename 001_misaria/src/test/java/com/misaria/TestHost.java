package com.misaria;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatsCounter;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Loads the mod the way the start does (the stand-in loader, then the stand-in server on a fresh
 * world folder), once per test JVM. The side is the "misaria.dist" property (dedicated server by
 * default).
 */
public final class TestHost {
    private static Path gameDir;
    private static DedicatedServer server;
    private static int players;

    /**
     * The client (of a CLIENT-side load) joins as this player, as the game's client would: its own
     * LocalPlayer (same profile, id, position and age) in a fresh ClientLevel, and a connection, so that
     * what the server sends the player reaches the client and payloads it sends come from the player.
     */
    public static LocalPlayer connect(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(null);
        minecraft.level = new ClientLevel(player.level().dimension());
        minecraft.level.setGameTime(player.level().getGameTime());
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, player.getGameProfile(), new StatsCounter());
        minecraft.player.setId(player.getId());
        minecraft.player.setPos(player.position());
        minecraft.player.tickCount = player.tickCount;
        minecraft.level.addEntity(minecraft.player);
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        PacketDistributor.setLocalPlayer(player);
        return minecraft.player;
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
