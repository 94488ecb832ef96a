/*
 * Rules for the seven water modes: which instance of the skill is authoritative and which mode is
 * always shown.
 */
package com.misaria.feature.water.data;

public final class WaterCarrierPolicy
{
    public static final int MODE_COUNT = 7;

    private WaterCarrierPolicy()
    {
    }

    public static boolean authoritative(boolean activeInstanceIsUltimate, boolean hasUltimate)
    {
        // The ultimate instance is authoritative, and any instance is authoritative when no
        // ultimate is held.
        return activeInstanceIsUltimate || !hasUltimate;
    }

    public static boolean alwaysVisible(int mode)
    {
        return mode == 0;
    }
}
