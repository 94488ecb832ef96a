package com.misaria.feature.gravity;

/** Maps stable capture indices to block positions inside a sphere of the given radius. */
public final class GravitySphereLayout {
    public record Offset(double x, double y, double z) {
    }

    public static Offset blockLowerCornerOffset(double radius, int index) {
        // Negative indices are rejected. Every index from 0 up always maps to the same offset.
        if (index < 0) {
            throw new IllegalArgumentException("index must be non-negative");
        }

        // Radius of a sphere holding index + 0.5 blocks, so earlier captures sit nearer the centre.
        double naturalRadius = Math.cbrt(((double) index + 0.5) * 3.0 / (4.0 * Math.PI)) * 1.04;
        // The radius is capped at radius - 0.5, so a whole block stays inside the sphere. A radius
        // of 0.5 or less puts every block at the centre.
        double volumeRadius = Math.min(Math.max(0.0, radius - 0.5), naturalRadius);

        // Fixed irrational multipliers spread successive indices over the unit sphere without
        // clustering. y runs from -1 to 1.
        double y = 1.0 - 2.0 * fractional((index + 1.0) * 0.7548776662466927);
        // Scales x and z so that (x, y, z) lies on the unit sphere before the radius is applied.
        double planarRadius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double angle = 2.0 * Math.PI * fractional((index + 1.0) * 0.6180339887498948);
        // Subtracting 0.5 turns the centre point into the block's lower corner.
        return new Offset(
                Math.cos(angle) * planarRadius * volumeRadius - 0.5,
                y * volumeRadius - 0.5,
                Math.sin(angle) * planarRadius * volumeRadius - 0.5);
    }

    private static double fractional(double value) {
        return value - Math.floor(value);
    }

    private GravitySphereLayout() {
    }
}
