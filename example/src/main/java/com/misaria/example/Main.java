/*
 * Runs a line-driven console over a dedicated server. It loads the mod with the world folder's
 * parent as the game directory, starts a server on that world, and handles each stdin line by its
 * first word. The loop ends on "stop" or at end of input, and both paths reach server.stop().
 */
package com.misaria.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * Starts the mod on the stand-in server for the world folder given, then reads lines: "join NAME",
 * "as NAME command", "tick N", "stop", or a command of the console. It prints the feedback commands send.
 */
public final class Main {
    public static void main(String[] args) throws IOException {
        // The path is made absolute so getParent() below has a parent even for a bare name:
        // "world" run from /srv becomes /srv/world, with game directory /srv.
        Path world = Path.of(args.length > 0 ? args[0] : "run/world").toAbsolutePath();
        ModLoader.load(Dist.DEDICATED_SERVER, world.getParent());
        DedicatedServer server = new DedicatedServer(world).start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The line is stripped before the check, so "  stop " also ends the loop.
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            // The limit of 3 keeps the rest of the line whole as the command: "as Alex give @s
            // dirt" splits into "as", "Alex", "give @s dirt".
            String[] words = line.strip().split(" ", 3);
            switch (words[0]) {
                // A blank or all-space line strips to "", and its split gives the single word "",
                // so nothing runs.
                case "" -> { }
                case "join" -> System.out.println(words.length < 2 ? "Usage: join NAME"
                        : server.join(words[1]).getGameProfile().getName() + " joined the game");
                case "tick" -> {
                    int ticks;
                    try {
                        // A missing count is parsed as "", which throws and so falls into the
                        // usage message.
                        ticks = Integer.parseInt(words.length > 1 ? words[1] : "");
                    } catch (NumberFormatException e) {
                        System.out.println("Usage: tick N");
                        // Skips to the next input line without ticking the server.
                        continue;
                    }
                    server.tick(ticks);
                }
                case "as" -> {
                    // Null both when no name was given and when no online player has that name;
                    // the check below tells the two apart.
                    ServerPlayer player = words.length < 2 ? null : server.getPlayerList().getPlayerByName(words[1]);
                    if (player == null) {
                        System.out.println(words.length < 2 ? "Usage: as NAME <command>" : "No player " + words[1]);
                        continue;
                    }
                    List<Component> received = player.getReceivedMessages();
                    // The list's size is taken before the command and the list is read again after
                    // it, so only the messages this command added are printed.
                    int before = received.size();
                    // "as NAME" with no command runs the empty string.
                    server.runCommand(server.createCommandSourceStack(player), words.length > 2 ? words[2] : "");
                    received.subList(before, received.size()).forEach(message -> System.out.println(message.getString()));
                }
                // Any other first word sends the whole stripped line, first word included, as a
                // console command.
                default -> server.runCommand(server.createCommandSourceStack(), line.strip());
            }
        }
        server.stop();
    }

    private Main() {}
}
