/*
 * Flow cooldown lasts one second without mastery and none with it. shouldCreateEntry is derived
 * from seconds, so a zero cooldown creates no entry.
 */
package com.misaria.feature.water;

public final class WaterFlowCooldownPolicy
{
    private WaterFlowCooldownPolicy()
    {
    }

    public static int seconds(boolean mastery)
    {
        return mastery ? 0 : 1;
    }

    public static boolean shouldCreateEntry(boolean mastery)
    {
        return seconds(mastery) > 0;
    }
}
