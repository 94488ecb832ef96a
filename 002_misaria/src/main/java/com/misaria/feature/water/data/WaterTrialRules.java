package com.misaria.feature.water.data;

/** Pure, deterministic predicates for server-only Water arts and their player trials. */
public final class WaterTrialRules {
    public static boolean stillwaterMastered(int projectiles, int enemies, boolean damaged) {
        // Both counts add up: 3 projectiles and 2 enemies pass, while 5 projectiles and 1 enemy
        // fail.
        return !damaged && enemies >= 2 && projectiles + enemies >= 5;
    }

    public static boolean horizonMastered(int killedEnemies) { return killedEnemies >= 5; }

    public static boolean riptideMastered(int chainedAirborneUses) { return chainedAirborneUses >= 2; }

    /** Requires full stacks, melee and magic actions, all within 300 ticks of the trial start. */
    public static boolean currentMastered(long now, long startedAt, int stacks, int maximumStacks, int actionTypes,
            boolean enabled) {
        // startedAt of 0 means no trial is running. The window is inclusive, 300 ticks after
        // start, and the projectile flag is ignored.
        return startedAt > 0L && now - startedAt <= 300L && stacks >= maximumStacks && enabled
                && (actionTypes & (WaterStyleData.COUNTER_MELEE | WaterStyleData.COUNTER_MAGIC))
                == (WaterStyleData.COUNTER_MELEE | WaterStyleData.COUNTER_MAGIC);
    }

    public static boolean heavenfallMastered(int capturedTypes, int hitEnemies) {
        // Any two of the three counter types are enough, and bits outside them are ignored; e.g.
        // 0b1011 counts as two.
        return Integer.bitCount(capturedTypes & WaterStyleData.REQUIRED_COUNTER_TYPES) >= 2 && hitEnemies >= 2;
    }

    private WaterTrialRules() {}
}
