/*
 * Rounds body masses to powers of two no larger than the biggest power of two within maximumMass,
 * and derives split, merge and render-scale values from that. Every method passes its mass through
 * normalize first, so each result is built from values between 1 and that cap.
 */
package com.misaria.shared.combat;

public final class BodyMassMath {
    private BodyMassMath() {
    }

    public static int maximumPowerOfTwo(int maximumMass) {
        return Integer.highestOneBit(Math.max(1, maximumMass));
    }

    public static int normalize(int mass, int maximumMass) {
        int maximum = maximumPowerOfTwo(maximumMass);
        int value = Math.max(1, Math.min(maximum, mass));
        int lower = Integer.highestOneBit(value);
        // Capping upper keeps a value already at the cap in place: with cap 64, lower 64 gives
        // upper min(64, 128) = 64.
        int upper = Math.min(maximum, lower << 1);
        // Ties go to upper. With maximumMass 100 (cap 64), mass 48 has lower 32 and upper 64, and
        // 16 < 16 fails, so it gives 64. Mass 40 gives 32 because 8 < 24.
        return value - lower < upper - value ? lower : upper;
    }

    public static int splitHalf(int mass, int maximumMass) {
        int normalized = normalize(mass, maximumMass);
        return normalized <= 1 ? 0 : normalized / 2;
    }

    public static int mergeEqual(int first, int second, int maximumMass) {
        int left = normalize(first, maximumMass);
        int right = normalize(second, maximumMass);
        if (left != right) {
            throw new IllegalArgumentException("Only equal body masses can merge");
        }
        if (left >= maximumPowerOfTwo(maximumMass)) {
            throw new IllegalArgumentException("A full body cannot absorb another body");
        }
        return left + right;
    }

    public static double scaleForMass(int mass, int maximumMass, double fullScale, double fragmentScale) {
        int maximum = maximumPowerOfTwo(maximumMass);
        double ratio = (double) normalize(mass, maximum) / maximum;
        // The cube root turns the mass ratio into a linear factor, so a ratio of 1/8 gives half of
        // fullScale. The result is then kept between fragmentScale and fullScale.
        return Math.min(fullScale, Math.max(fragmentScale, fullScale * Math.cbrt(ratio)));
    }
}
