/*
 * Client-side record of active domain overlays. Each packet nonce maps to the game tick at which
 * its overlay ends. accept adds or removes entries from network payloads. active prunes stale
 * entries and reports whether any remain.
 */
package com.misaria.feature.water.client;

import com.misaria.shared.vfx.network.SwordCutNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class WaterDomainOverlay
{
    private static final long MAX_PACKET_DURATION_TICKS = 40L;
    private static final Map<Long, Long> ACTIVE = new HashMap<>();

    private WaterDomainOverlay()
    {
    }

    public static void accept(SwordCutNetwork.DomainOverlay payload)
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null)
        {
            // Without a loaded level there is no game time to anchor the end tick, so the payload
            // is dropped.
            return;
        }
        if (!payload.active())
        {
            ACTIVE.remove(payload.nonce());
            return;
        }

        // The end tick is the current tick plus the duration; a repeated nonce overwrites its
        // earlier end tick.
        ACTIVE.put(payload.nonce(), minecraft.level.getGameTime() + payload.durationTicks());
    }

    public static boolean active()
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null)
        {
            return false;
        }

        long now = minecraft.level.getGameTime();
        // Expired entries are removed, as are entries ending more than 40 ticks from now, which
        // caps how long one packet can keep the overlay on. Example: at now 100, an end tick of
        // 160 is dropped.
        ACTIVE.values().removeIf(until -> until <= now
                || until - now > MAX_PACKET_DURATION_TICKS);
        return !ACTIVE.isEmpty();
    }

    public static void clear()
    {
        ACTIVE.clear();
    }
}
