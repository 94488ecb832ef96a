/*
 * Tick-based scheduling for water techniques. It provides progress fractions for travelling
 * effects, the due tick of each Riptide cut, and the Heavenfall impact tick, all measured from an
 * effect's age or release tick.
 */
package com.misaria.feature.water;

public final class WaterTechniqueTimeline
{
    public static final int HORIZON_RELEASE_TICK = 4;
    public static final int RIPTIDE_FIRST_CUT_TICK = 3;
    public static final int RIPTIDE_CUT_SPACING_TICKS = 4;
    public static final int HEAVENFALL_IMPACT_DELAY_TICKS = 12;

    private WaterTechniqueTimeline()
    {
    }

    public static double travelProgress(long ageTicks, int travelTicks)
    {
        // A travel time below 1 is treated as 1. The result is clamped to 0..1, so a negative age
        // reads as 0.
        return Math.clamp((double) ageTicks / Math.max(1, travelTicks), 0.0d, 1.0d);
    }

    public static double horizonProgress(long ageTicks, int travelTicks)
    {
        // Horizon starts moving only after its release tick. Example: age 14 with travel 20 gives
        // (14 - 4) / 20 = 0.5.
        return travelProgress(ageTicks - HORIZON_RELEASE_TICK, travelTicks);
    }

    public static int riptideCutAt(long ageTicks, int completed, int total)
    {
        if (completed < 0 || completed >= total)
        {
            return -1;
        }
        // Cut n is due at tick 3 + 4n. Only the next pending cut is reported, so the caller must
        // raise completed after each one. Example: completed 2 is due at age 11.
        long due = RIPTIDE_FIRST_CUT_TICK + (long) completed * RIPTIDE_CUT_SPACING_TICKS;
        return ageTicks >= due ? completed : -1;
    }

    public static long heavenfallImpactAt(long releaseTick)
    {
        return releaseTick + HEAVENFALL_IMPACT_DELAY_TICKS;
    }
}
