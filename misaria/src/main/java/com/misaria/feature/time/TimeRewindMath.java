/*
 * Pure arithmetic for the rewind: it turns channel ticks into capped world ticks and turns
 * recovered ticks into whole charged seconds.
 */
package com.misaria.feature.time;

public final class TimeRewindMath {
    private TimeRewindMath() {
    }

    public static int worldTicksForChannel(int channelTicks, boolean mastered, int maximumWorldTicks) {
        if (channelTicks <= 0 || maximumWorldTicks <= 0) {
            return 0;
        }
        // Multiplying as a long avoids int overflow; for example, 30 ticks mastered gives 120,
        // then the cap applies.
        long multiplied = (long) channelTicks * (mastered ? 4L : 2L);
        return (int) Math.min(maximumWorldTicks, multiplied);
    }

    // Partial seconds are rounded up.
    public static int chargedWorldSeconds(int recoveredTicks) {
        return recoveredTicks <= 0 ? 0 : ((recoveredTicks + 19) / 20);
    }

    public static boolean requiresCooldown(boolean startedChanneling) {
        return startedChanneling;
    }
}
