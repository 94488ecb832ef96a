package com.misaria.util;

/**
 * Static evenly-distributed sphere of cubic shards, each placed by its index.
 */
public final class GravitySphereLayout {
	public record Offset(double x, double y, double z) {}

	/** Returns the lower-corner offset for an evenly distributed shell shard. */
	public static Offset blockLowerCornerOffset(final double radius, final int index) {
		if (index < 0) throw new IllegalArgumentException("index must be non-negative");

		/*
		 * The natural radius grows with the cube root of the index, then is
		 * clamped to the requested radius less half a block. Directions come
		 * from low-discrepancy sequences, so placement is by slot rather than
		 * collision checking.
		 */
		final double naturalRadius = Math.cbrt((index + 0.5D) * 3D / (4D * Math.PI)) * 1.04D;
		// A radius at or below 0.5 puts every shard at the centre.
		final double volumeRadius = Math.min(Math.max(0D, radius - 0.5D), naturalRadius);
		// y lies in (-1, 1], and planar = sqrt(1 - y²) puts the direction on the unit sphere. Both
		// multipliers spread successive indices apart.
		double y = 1D - 2D * fractional((index + 1D) * 0.7548776662466927D);
		final double planar = Math.sqrt(Math.max(0D, 1D - y * y));
		final double angle = Math.PI * 2D * fractional((index + 1D) * 0.6180339887498948D);

		final double centreX = Math.cos(angle) * planar * volumeRadius;
		final double centreY = y * volumeRadius;
		final double centreZ = Math.sin(angle) * planar * volumeRadius;
		// Shifting by half a block turns the cube centre into its lower corner.
		return new Offset(centreX - 0.5D, centreY - 0.5D, centreZ - 0.5D);
	}

	private static double fractional(final double value) {
		return value - Math.floor(value);
	}

	private GravitySphereLayout() {
	}
}
