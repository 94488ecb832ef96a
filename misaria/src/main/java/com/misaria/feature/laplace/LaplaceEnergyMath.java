/*
 * Turns a native half gain into a redirected magicule gain scaled by efficiency.
 */
package com.misaria.feature.laplace;

public final class LaplaceEnergyMath {
    public static double redirectedMagiculeGain(double nativeHalfGain, double totalEfficiency) {
        // Non-finite inputs give 0, and negative inputs clamp to 0. Example: 5 at efficiency 1.5
        // gives 15.
        if (!Double.isFinite(nativeHalfGain) || !Double.isFinite(totalEfficiency)) return 0.0;
        return Math.max(0.0, nativeHalfGain) * 2.0 * Math.max(0.0, totalEfficiency);
    }

    private LaplaceEnergyMath() {}
}
