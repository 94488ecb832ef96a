/*
 * Pure shape math for the explosion modes: a normalized distance for damage and a mapping from
 * three unit values to a block offset. EXPLOSION and CRIMSON_OVERDRIVE share a dome that rises
 * 0.78 of the radius and sinks up to 0.28 below the floor, while FOCUSED uses a taller symmetric
 * column.
 */
package com.misaria.feature.konosuba;

/** Pure geometric policy for the explosion modes. */
public final class ExplosionGeometry {
    public record Offset(int x, int y, int z) {
    }

    public static double normalizedDamageDistance(ExplosionMode mode, double horizontalDistance,
                                                  double verticalDistanceFromFloor, double horizontalRadius) {
        // The radius is floored at 0.001 so the divisions below never divide by zero.
        double horizontal = Math.max(0.001D, horizontalRadius);
        return switch (mode) {
            // Points more than one block below the floor are out of range; any other point is
            // measured on an ellipsoid whose vertical axis is 0.62 of the radius. For example,
            // radius 10, horizontal 3 and height 6.2 give sqrt(0.09 + 1) ≈ 1.04.
            case EXPLOSION, CRIMSON_OVERDRIVE -> verticalDistanceFromFloor < -1.0D
                    ? Double.POSITIVE_INFINITY
                    : Math.sqrt(square(horizontalDistance / horizontal)
                    + square(Math.max(0.0D, verticalDistanceFromFloor) / (horizontal * 0.62D)));
            // Takes the larger of the two ratios and uses the absolute height, so points below the
            // floor count too; radius 10, horizontal 5 and height 9 give max(0.5, 9 / 18) = 0.5.
            case FOCUSED -> Math.max(horizontalDistance / horizontal,
                    Math.abs(verticalDistanceFromFloor) / (horizontal * mode.verticalScale()));
        };
    }

    public static Offset terrainOffset(ExplosionMode mode, double horizontalRadius, double radialUnit, double angleUnit,
                                       double verticalUnit) {
        return switch (mode) {
            case EXPLOSION, CRIMSON_OVERDRIVE, FOCUSED -> {
                // The square root of the radial unit spreads uniformly drawn points evenly over
                // the disc's area.
                double radial = Math.sqrt(Math.clamp(radialUnit, 0.0D, 1.0D));
                double angle = Math.clamp(angleUnit, 0.0D, 1.0D) * Math.PI * 2.0D;
                int x = (int) Math.round(Math.cos(angle) * horizontalRadius * radial);
                int z = (int) Math.round(Math.sin(angle) * horizontalRadius * radial);
                double depth = Math.clamp(verticalUnit, 0.0D, 1.0D);
                int y = switch (mode) {
                    case EXPLOSION, CRIMSON_OVERDRIVE -> {
                        double profile = Math.sqrt(Math.max(0.0D, 1.0D - radial * radial));
                        double down = -horizontalRadius * 0.28D * (1.0D - 0.5D * radial);
                        double up = horizontalRadius * 0.78D * profile;
                        // At radius 10 and the centre, down is -2.8 and up is 7.8, so depth 0.5
                        // gives round(2.5) = 3.
                        yield (int) Math.round(down + (up - down) * depth);
                    }
                    // Spans -1.65 to +1.65 radii, so depth 0.5 lands on the floor.
                    case FOCUSED -> (int) Math.round(
                            -horizontalRadius * 1.65D + horizontalRadius * 3.3D * depth);
                };
                yield new Offset(x, y, z);
            }
        };
    }

    private static double square(double value) {
        return value * value;
    }

    private ExplosionGeometry() {
    }
}
