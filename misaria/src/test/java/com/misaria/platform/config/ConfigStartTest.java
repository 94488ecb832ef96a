/*
 * Seeds a temporary world with config files in older layouts and with an out-of-range value,
 * starts a DedicatedServer on it, and checks what that start did to them. Values are imported into
 * the current configs, the out-of-range value is corrected both in memory and in its file, and the
 * old files are moved into a backup folder. The finally block points the lifecycle hooks and the
 * config tracker back at the shared test server and reloads its server configs, which is why
 * maxPersonalAllies reads 64 again at the end.
 */
package com.misaria.platform.config;

import com.misaria.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Starts a second server on a world of its own, seeded before the start, then hands the configs back. */
class ConfigStartTest {
    @Test
    void theStartImportsLegacyValuesCorrectsOutOfRangeValuesAndArchivesOldFiles() throws IOException {
        // Makes sure the shared server exists, because the finally block hands the configs back to
        // it.
        TestHost.server();
        Path world = Files.createTempDirectory("misaria-legacy-world");
        Path folder = world.resolve("serverconfig/misaria");
        Files.createDirectories(folder);
        // Old files: core-server.toml and skills/copy-rules.toml hold values to import, and
        // hud-client.toml is only archived. visuals.toml keeps its name but holds particleDensity
        // 5.0, which is outside the allowed range.
        Files.writeString(folder.resolve("core-server.toml"), "[general]\nmaxPersonalAllies = 7\n");
        Files.writeString(folder.resolve("visuals.toml"), "[balance]\nparticleDensity = 5.0\n");
        Files.writeString(folder.resolve("hud-client.toml"), "scale = 2\n");
        Files.createDirectories(folder.resolve("skills"));
        Files.writeString(folder.resolve("skills/copy-rules.toml"), "[copyBlacklist]\nblockedCategories = [\"ULTIMATE\"]\n");
        try {
            new DedicatedServer(world).start();
            assertEquals(7, MisariaConfig.VALUES.maxPersonalAllies.get(), "imported from core-server.toml");
            assertEquals(List.of("ULTIMATE"), CopyRulesConfig.GLOBAL.mobs.copy.blockedCategories.get(), "imported from skills/copy-rules.toml");
            // The value 5.0 is brought down to 2.0, and the corrected value is also written back
            // to visuals.toml.
            assertEquals(2.0, MisariaMagicRaceConfig.VALUES.visuals.particleDensity.get(), "corrected into range");
            assertTrue(Files.readString(folder.resolve("visuals.toml")).contains("particleDensity = 2.0"));
            // core-server.toml and hud-client.toml are removed from the config folder, while
            // visuals.toml stays in place.
            assertFalse(Files.exists(folder.resolve("core-server.toml")));
            assertFalse(Files.exists(folder.resolve("hud-client.toml")));
            // Files.walk is closed by try-with-resources so its directory handles are released.
            // Exactly the two moved files must appear under the backup folder.
            try (Stream<Path> backups = Files.walk(world.resolve("serverconfig/misaria-legacy-backups"))) {
                assertEquals(2, backups.filter(path -> path.toString().endsWith("core-server.toml") || path.toString().endsWith("hud-client.toml")).count());
            }
        } finally {
            // Restores the shared server as current and reloads its server configs from its own
            // world, so later tests stop reading the temporary world's values.
            ServerLifecycleHooks.setCurrentServer(TestHost.server());
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, TestHost.server().getWorldPath(new LevelResource("serverconfig")));
        }
        assertEquals(64, MisariaConfig.VALUES.maxPersonalAllies.get());
    }
}
