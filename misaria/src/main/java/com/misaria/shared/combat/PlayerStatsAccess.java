/*
 * Lets callers reach a player's StatsCounter through one accessor.
 */
package com.misaria.shared.combat;

import net.minecraft.stats.StatsCounter;

public interface PlayerStatsAccess {
    StatsCounter misaria$getStats();
}
