package com.misaria.util;

import net.minecraft.stats.StatsCounter;

/** Accessor for a player's stats counter. */
public interface PlayerStatsAccess {
	/**
	 * Returns the implementing player's stats counter. The prefixed name avoids clashing with that
	 * class's own members.
	 */
	StatsCounter misaria$getStats();
}
