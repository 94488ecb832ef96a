/*
 * Feeds config sync packets straight to the local client and checks which ones it applies. The
 * target file is the one in the server's serverconfig folder that contains particleDensity = 1.0,
 * and each packet is that file's text with the value swapped. A valid value from a remote server
 * is taken. An out-of-range value, an unknown file name and a packet arriving while the client
 * hosts the server itself are all expected to leave 1.5 in place.
 */
package com.misaria.platform.config.client;

import com.misaria.TestHost;
import com.misaria.platform.config.ConfigReloadNetwork;
import com.misaria.platform.config.MisariaMagicRaceConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConfigSyncTest {
    @Test
    void aRemoteClientTakesValidSyncedServerTomlAndRefusesInvalidForeignOrLocallyHostedOnes() {
        ServerPlayer player = TestHost.join();
        TestHost.connect(player);
        var folder = TestHost.server().getWorldPath(new LevelResource("serverconfig"));
        ModConfig config = ModConfigs.getModConfigs("misaria").stream()
                .filter(candidate -> read(folder.resolve(candidate.getFileName())).contains("particleDensity = 1.0")).findFirst().orElseThrow();
        String original = read(folder.resolve(config.getFileName()));
        var density = MisariaMagicRaceConfig.VALUES.visuals.particleDensity;
        try {
            // 1.5 is the only change expected to stick, and the later refusals are measured
            // against it.
            send(config.getFileName(), original.replace("particleDensity = 1.0", "particleDensity = 1.5"));
            assertEquals(1.5D, density.get(), "accepted");
            send(config.getFileName(), original.replace("particleDensity = 1.0", "particleDensity = 7.0"));
            send("othermod-server.toml", original.replace("particleDensity = 1.0", "particleDensity = 0.5"));
            // Setting the test server as the client's single-player server makes the client its
            // own host, so this sync is expected to be ignored.
            Minecraft.getInstance().setSingleplayerServer(TestHost.server());
            send(config.getFileName(), original.replace("particleDensity = 1.0", "particleDensity = 0.25"));
            Minecraft.getInstance().setSingleplayerServer(null);
            assertEquals(1.5D, density.get(), "out of range, unknown file and integrated host are all refused");
        } finally {
            // Clears the host flag first so the restoring packet is accepted; the assertion after
            // the block confirms the density is back at 1.0.
            Minecraft.getInstance().setSingleplayerServer(null);
            send(config.getFileName(), original);
        }
        assertEquals(1.0D, density.get());
    }

    /**
     * Reads a file as text and rethrows IOException unchecked, so the helper can be used inside
     * the stream filter.
     */
    private static String read(java.nio.file.Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Sends the packet to the local player, so it takes the same client path as a real server
     * push.
     */
    private static void send(String file, String toml) {
        PacketDistributor.sendToPlayer(PacketDistributor.getLocalPlayer(), new ConfigReloadNetwork.Sync(file, toml.getBytes(StandardCharsets.UTF_8)));
    }
}
