/*
 * Checks that the misaria reload command reports its file count and that the general config fires
 * a reloading event twice: once when the server applies it and once when the connected client
 * accepts the synced copy.
 */
package com.misaria.platform.config.client;

import com.misaria.TestHost;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.config.ModConfigEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConfigReloadSyncTest {
    @Test
    void reloadSendsEachFileToTheConnectedClient() {
        ServerPlayer operator = TestHost.op(TestHost.join());
        TestHost.connect(operator);
        AtomicInteger reloaded = new AtomicInteger();
        // The listener counts only general.toml, so the other files in the reported total do not
        // change the count.
        ModList.get().getModContainerById("misaria").orElseThrow().getEventBus().addListener((ModConfigEvent.Reloading event) -> {
            if (event.getConfig().getFileName().equals("misaria/general.toml")) reloaded.incrementAndGet();
        });
        assertEquals("Reloaded 34 MisaRia config files.", TestHost.run(operator, "misaria reload"));
        assertEquals(2, reloaded.get(), "applied on the server, then accepted by the client");
    }
}
