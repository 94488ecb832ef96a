/*
 * Checks that a player's maximum health can be set to 2.5 million and filled, and that a base
 * value of 50 million is clamped to a maximum of 10 million.
 */
package com.misaria.shared.combat;

import com.misaria.TestHost;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HighHealthSupportTest {
    @Test
    void aPlayersMaximumHealthMayRiseToTenMillion() {
        ServerPlayer player = TestHost.join();
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(2_500_000);
        player.setHealth(2_500_000);
        assertEquals(2_500_000, player.getMaxHealth());
        assertEquals(2_500_000, player.getHealth());
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5.0E7);
        assertEquals(1.0E7, player.getMaxHealth(), "capped at the raised limit");
    }
}
