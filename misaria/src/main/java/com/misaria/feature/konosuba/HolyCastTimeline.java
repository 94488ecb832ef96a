/*
 * Tick constants for a holy cast; impact lands 60 ticks before expiry.
 */
package com.misaria.feature.konosuba;

public final class HolyCastTimeline {
    public static final int NATIVE_IMPACT_TICK = 215;
    public static final int NATIVE_LIFE_TICKS = 275;

    private HolyCastTimeline() {
    }
}
