/*
 * Exposes LocalPlayer.getStats through the PlayerStatsAccess interface, so other code can reach
 * the client player's stats counter by casting to that interface.
 */
package com.misaria.mixin;

import com.misaria.util.PlayerStatsAccess;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.stats.StatsCounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerStatsMixin implements PlayerStatsAccess {
    /**
     * Shadow of the target's own getStats; the interface method simply forwards to it.
     */
    @Shadow public abstract StatsCounter getStats();
    @Override public StatsCounter misaria$getStats() { return getStats(); }
}
