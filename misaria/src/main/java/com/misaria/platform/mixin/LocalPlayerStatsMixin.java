/*
 * Gives the client LocalPlayer the PlayerStatsAccess interface. Its misaria$getStats forwards to
 * the player's own shadowed getStats, so code holding the interface can reach the stats counter.
 */
package com.misaria.platform.mixin;

import com.misaria.shared.combat.PlayerStatsAccess;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.stats.StatsCounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerStatsMixin implements PlayerStatsAccess {
    @Shadow
    public abstract StatsCounter getStats();

    @Override
    public StatsCounter misaria$getStats() {
        return getStats();
    }
}
