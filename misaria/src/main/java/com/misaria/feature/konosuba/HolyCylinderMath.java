/*
 * Tests whether a block sits inside an upright cylinder standing on a floor point.
 */
package com.misaria.feature.konosuba;

public final class HolyCylinderMath {
    public static boolean inside(double floorX, double floorY, double floorZ,
            double blockCenterX, double blockY, double blockCenterZ, double radius, double height) {
        double dx = blockCenterX - floorX, dz = blockCenterZ - floorZ;
        // Floor Y 64.7 counts as 64, so height 3 admits block Ys 65 to 67 only.
        double dy = blockY - Math.floor(floorY);
        return dy >= 1.0 && dy <= height && dx * dx + dz * dz <= radius * radius;
    }

    private HolyCylinderMath() {
    }
}
