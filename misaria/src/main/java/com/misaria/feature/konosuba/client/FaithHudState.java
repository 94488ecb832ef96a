/*
 * Holds client-side faith HUD values as static state that update overwrites and clear resets.
 * update clamps current to at least 0 and maximum to at least 1.
 */
package com.misaria.feature.konosuba.client;

public final class FaithHudState {
    private static double current, maximum = 100.0;
    private static boolean visible;
    public static void update(double value, double max, boolean show) {
        current = Math.max(0, value); maximum = Math.max(1, max); visible = show;
    }
    public static double current() { return current; }
    public static double maximum() { return maximum; }
    public static boolean visible() { return visible; }
    public static void clear() { current = 0; maximum = 100; visible = false; }
    private FaithHudState() {}
}
