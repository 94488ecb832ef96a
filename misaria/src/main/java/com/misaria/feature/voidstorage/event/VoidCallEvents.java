/*
 * Subscribed on the game event bus for mod id misaria, it hands each server-side player to
 * VoidCallRuntime.tick after every player tick, so a timed return from the void is checked each
 * tick.
 */
package com.misaria.feature.voidstorage.event;

import com.misaria.feature.voidstorage.runtime.VoidCallRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "misaria")
public final class VoidCallEvents {
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            VoidCallRuntime.tick(player);
        }
    }

    private VoidCallEvents() {}
}
