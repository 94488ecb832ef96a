/*
 * Weighs live subordinates into an effective count for faith regeneration.
 */
package com.misaria.feature.konosuba;

/** Pure faith-regeneration math. */
public final class FaithRegenerationMath {
    /**
     * The first fullContributionSize count fully, the next reducedContributionSize count at the
     * clamped multiplier, and the rest count not at all; 12 observed with 5, 4 and 0.5 gives 5 + 4
     * × 0.5 = 7.
     */
    public static double effectiveSubordinates(int observed, int fullContributionSize,
                                               int reducedContributionSize, double reducedMultiplier) {
        int liveCount = Math.max(0, observed);
        int full = Math.min(liveCount, Math.max(0, fullContributionSize));
        int reduced = Math.min(Math.max(0, liveCount - full), Math.max(0, reducedContributionSize));
        return full + reduced * Math.max(0.0D, Math.min(1.0D, reducedMultiplier));
    }

    private FaithRegenerationMath() {
    }
}
