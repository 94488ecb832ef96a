/*
 * Edits general.toml and magic/time.toml on disk and checks that both the mod's own misaria reload
 * and the server's reload read the edits. It also checks that one invalid file keeps every file's
 * old values in force. The original texts are written back and reloaded in finally, so
 * maxPersonalAllies returns to its default of 64 for the other tests.
 */
package com.misaria.platform.config;

import com.misaria.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConfigReloadTest {
    @Test
    void editedFilesAreReadBackByBothReloadsAndAnInvalidFileStopsEveryFile() throws IOException {
        Path folder = TestHost.server().getWorldPath(new LevelResource("serverconfig")).resolve("misaria");
        Path general = folder.resolve("general.toml"), time = folder.resolve("magic/time.toml");
        String generalText = Files.readString(general), timeText = Files.readString(time);
        // The file must already hold the default value 64 written on the first start, or the
        // replace calls below would change nothing.
        assertTrue(generalText.contains("maxPersonalAllies = 64"), "written with its defaults on the first start");
        ServerPlayer operator = TestHost.op(TestHost.join());
        try {
            Files.writeString(general, generalText.replace("maxPersonalAllies = 64", "maxPersonalAllies = 12"));
            // The mod's own reload applies the edit without the server reload.
            TestHost.run(operator, "misaria reload");
            assertEquals(12, MisariaConfig.VALUES.maxPersonalAllies.get());

            Files.writeString(general, generalText.replace("maxPersonalAllies = 64", "maxPersonalAllies = 13"));
            // general is edited to 13 at the same time as time.toml gets an unclosed table header,
            // so one reload sees a valid change and an invalid file together.
            Files.writeString(time, timeText + "\n[broken\n");
            assertEquals("Reloading!\nReload failed; keeping old data", TestHost.run(operator, "reload"));
            // The server reload fails as a whole, and the valid edit to 13 is not applied either.
            assertEquals(12, MisariaConfig.VALUES.maxPersonalAllies.get(), "no file applied while another is invalid");

            Files.writeString(time, timeText);
            // Once time.toml is repaired, the plain server reload applies the pending 13.
            TestHost.run(operator, "reload");
            assertEquals(13, MisariaConfig.VALUES.maxPersonalAllies.get());
        } finally {
            Files.writeString(general, generalText);
            Files.writeString(time, timeText);
            TestHost.run(operator, "reload");
        }
        assertEquals(64, MisariaConfig.VALUES.maxPersonalAllies.get());
    }
}
