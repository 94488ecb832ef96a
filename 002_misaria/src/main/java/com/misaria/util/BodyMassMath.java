package com.misaria.util;

/**
 * Power-of-two body mass arithmetic.
 *
 * <p>Non-power-of-two values are collapsed to the nearest lower or upper
 * power of two (ties go up), clamped to the configured maximum, so split
 * and merge results stay stable.
 */
public final class BodyMassMath {
	public static int maximumPowerOfTwo(final int configuredMaximum) {
		return Integer.highestOneBit(Math.max(1, configuredMaximum));
	}

	/**
	 * Example with maximum 64: 5 gives 4, 6 ties between 4 and 8 and gives 8, 100 clamps to 64,
	 * and 0 or negative gives 1.
	 */
	public static int normalize(final int value, final int configuredMaximum) {
		final int maximum = maximumPowerOfTwo(configuredMaximum);
		final int clamped = Math.max(1, Math.min(maximum, value));
		final int lower = Integer.highestOneBit(clamped);
		// Capping at the maximum makes lower equal upper at the top, so the result never exceeds
		// the maximum.
		final int upper = Math.min(maximum, lower << 1);
		return clamped - lower < upper - clamped ? lower : upper;
	}

	public static int splitHalf(final int mass, final int configuredMaximum) {
		final int normalized = normalize(mass, configuredMaximum);
		// A mass of 1 cannot split and yields 0. Otherwise 64 gives 32.
		return normalized <= 1 ? 0 : normalized / 2;
	}

	public static int mergeEqual(final int first, final int second, final int configuredMaximum) {
		final int left = normalize(first, configuredMaximum);
		final int right = normalize(second, configuredMaximum);
		if (left != right)
			throw new IllegalArgumentException("Only equal body masses can merge");
		// Equal powers of two sum to the next power. With maximum 64, 32+32 gives 64 and 64+64
		// stays 64.
		return Math.min(maximumPowerOfTwo(configuredMaximum), left + right);
	}

	/**
	 * Scale from volume rather than height or width. A sixty-four-block body
	 * remains about four times as deep, wide, and long as a one-block body.
	 */
	public static double scaleForMass(final int mass, final int configuredMaximum,
			final double fullScale, final double minimumScale) {
		final int maximum = maximumPowerOfTwo(configuredMaximum);
		// Example with maximum 64: mass 8 gives fraction 1/8, cube root 0.5, so half of fullScale.
		// Mass 1 gives a quarter, before the minimumScale floor.
		final double fraction = (double) normalize(mass, maximum) / maximum;
		return Math.min(fullScale, Math.max(minimumScale, fullScale * Math.cbrt(fraction)));
	}

	private BodyMassMath() {
	}
}
