/*
 * Pure numeric rules for a thrown block mass: average hardness, entity impact damage, whether a
 * block gives way, speed decay through blocks and in flight, and when to keep going or restore a
 * block. The numeric methods turn non-finite or negative inputs into zero, false or a neutral
 * value instead of throwing.
 */
package com.misaria.feature.gravity;

public final class GravityBoulderMath {
    /**
     * Zero or negative block counts and non-finite totals give 0.0. For example, a total of 12.0
     * over 4 blocks gives 3.0.
     */
    public static double averageHardness(double totalHardness, int blocks) {
        return blocks <= 0 || !Double.isFinite(totalHardness)
                ? 0.0
                : Math.max(0.0, totalHardness) / blocks;
    }

    public static float entityImpactDamage(
            int blocks,
            double speed,
            double averageHardness,
            double blockDamage,
            double hardnessDamage) {
        return entityImpactDamage(blocks, speed, averageHardness, blockDamage, hardnessDamage, 1.0);
    }

    public static float entityImpactDamage(
            int blocks,
            double speed,
            double averageHardness,
            double blockDamage,
            double hardnessDamage,
            double materialImpact) {
        // Speed is floored at 0.25, so a slow mass still hits. For example, 10 blocks at
        // blockDamage 0.5 and speed 0.1 give 1.25, and hardness 3 × 0.2 adds 0.6, for 1.85 before
        // material scaling.
        double base = Math.max(0, blocks) * Math.max(0.0, blockDamage) * Math.max(0.25, Math.max(0.0, speed))
                + Math.max(0.0, averageHardness) * Math.max(0.0, hardnessDamage);
        base *= Math.clamp(Double.isFinite(materialImpact) ? materialImpact : 1.0, 0.1, 4.0);
        // Any non-finite or oversized base returns Float.MAX_VALUE.
        return Double.isFinite(base) && base < Float.MAX_VALUE ? (float) base : Float.MAX_VALUE;
    }

    public static boolean canBreakBlock(double averageCapturedHardness, float mobHardness) {
        // A negative mobHardness never breaks.
        return mobHardness >= 0.0F
                && Double.isFinite(averageCapturedHardness)
                && Math.max(0.0, averageCapturedHardness) >= mobHardness;
    }

    public static boolean continuesAfterEntityImpact(boolean targetSurvived) {
        return !targetSurvived;
    }

    public static double blockPenetrationVelocity(double currentSpeed) {
        // Each call keeps 92% of the speed, so 1.0 becomes 0.92.
        return Double.isFinite(currentSpeed) ? Math.max(0.0, currentSpeed) * 0.92 : 0.0;
    }

    public static double flightVelocity(double currentSpeed) {
        return flightVelocity(currentSpeed, 0.995);
    }

    public static double flightVelocity(double currentSpeed, double softness) {
        return Double.isFinite(currentSpeed)
                ? Math.max(0.0, currentSpeed) * Math.clamp(softness, 0.90, 1.0)
                : 0.0;
    }

    public static boolean restoreOriginalBlock(
            boolean originalChunkLoaded,
            boolean originalPositionStillAir) {
        return originalChunkLoaded && originalPositionStillAir;
    }

    private GravityBoulderMath() {
    }
}
