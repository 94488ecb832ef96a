package com.misaria.feature.konosuba;

/** Checks whether a requested energy increase was fully applied, within a tolerance. */
public final class PermanentStatusEnergyMath {
    /**
     * NaN, infinite or negative requests never count as applied, and a negative tolerance counts
     * as zero. Example: requested 5, before 10, after 14.9, tolerance 0.1 gives true.
     */
    public static boolean fullyApplied(double requested, double before, double after, double tolerance) {
        return Double.isFinite(requested) && requested >= 0.0
                && after - before + Math.max(0.0, tolerance) >= requested;
    }

    /**
     * Removes a recorded gain from the current maximum, never going below the baseline.
     */
    public static double resetMaximum(double current, double baseline, double recordedGain) {
        // Negative inputs count as zero. Example: current 30, baseline 20, gain 15 gives 20, not
        // 15.
        return Math.max(Math.max(0.0, baseline), Math.max(0.0, current) - Math.max(0.0, recordedGain));
    }

    private PermanentStatusEnergyMath() {
    }
}
