/*
 * Computes the normalized ellipsoid distance, where 1.0 or less means inside; radii below 1 are
 * treated as 1, so x=1 with radius 0.5 gives 1.0, not 4.0.
 */
package com.misaria.shared.terrain;

/** Minecraft-free geometry math for terrain carving helpers. */
public final class TerrainGeometryMath {
	public static double ellipsoidDistance(int x, int y, int z, double horizontalRadius, double verticalRadius) {
		double horizontal = Math.max(1.0, horizontalRadius), vertical = Math.max(1.0, verticalRadius);
		return ((double) x * x) / (horizontal * horizontal) + ((double) z * z) / (horizontal * horizontal)
				+ ((double) y * y) / (vertical * vertical);
	}
	private TerrainGeometryMath() {
	}
}
