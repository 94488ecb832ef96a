/*
 * Pure predicates that decide whether a Water art trial is complete from counts, timestamps and
 * counter-type bitmasks; they keep no state.
 */
package com.misaria.feature.water.data;

public final class WaterTrialRules {
    public static boolean stillwaterMastered(int redirectedProjectiles, int endedImpacts, boolean stanceBroken) {
        // Example: 3 redirected plus 2 ended impacts passes, while 5 plus 1 fails.
        return !stanceBroken && endedImpacts >= 2 && redirectedProjectiles + endedImpacts >= 5;
    }

    public static boolean horizonMastered(int killedEnemies) { return killedEnemies >= 5; }
    public static boolean riptideMastered(int successfulAirborneUses) { return successfulAirborneUses >= 2; }

    public static boolean currentMastered(long now, long firstActionTime, int stacks, int stackLimit, int actionMask, boolean enabled) {
        // 5 is COUNTER_MELEE | COUNTER_MAGIC; a firstActionTime of 0 means no trial started.
        return firstActionTime > 0 && now - firstActionTime <= 300
                && stacks >= stackLimit && enabled && (actionMask & 5) == 5;
    }

    public static boolean heavenfallMastered(int categoriesMask, int enemies) {
        return Integer.bitCount(categoriesMask & WaterStyleData.REQUIRED_COUNTER_TYPES) >= 2 && enemies >= 2;
    }

    private WaterTrialRules() {}
}
