/*
 * Pure balance formulas free of game state, from luck-scaled chances and status milestones to
 * explosion scaling, barrier absorption and an escape cooldown.
 */
package com.misaria.feature.konosuba;

/** Deterministic Konosuba balance formulas isolated from Minecraft/NeoForge state. */
public final class KonosubaBalanceMath {
    public static double chance(double base, double luckPoints, double cap) {
        // Each LUK point adds 0.0025: base 0.10 with 40 LUK gives 0.20 before the cap; negative
        // luck counts as zero.
        return Math.max(0.0, Math.min(cap, base + Math.max(0.0, luckPoints) * 0.0025));
    }

    public static long statusPoints(double maximumEp, double epPerPoint) {
        if (epPerPoint <= 0.0 || maximumEp <= 0.0) return 0L;
        // Rounds down, e.g. 2500 EP at 100 per point gives 25; ratios beyond the long range become
        // Long.MAX_VALUE.
        double points = Math.floor(maximumEp / epPerPoint);
        return points >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) points;
    }

    public static double eligibleStatusEp(double maximumEp, double excludedEp) {
        return Math.max(0.0, maximumEp - Math.max(0.0, excludedEp));
    }

    public static double statusReduction(double points, double perPoint, double cap) {
        return Math.min(Math.max(0.0, cap), Math.max(0.0, points) * Math.max(0.0, perPoint));
    }

    /** First reward at 10 points, then one more every 20 points. */
    public static int statusMilestones(long points) {
        long milestones = Math.max(0L, points) / 20L;
        // Points 10 to 19 give 1, 20 to 39 give 2, and 40 gives 3.
        if (points >= 10L) milestones++;
        return (int) Math.min(Integer.MAX_VALUE, milestones);
    }

    /** Lowest status-point total that unlocks milestone N. */
    public static long statusMilestoneThreshold(int rewardNumber) {
        if (rewardNumber <= 0) return Long.MAX_VALUE;
        if (rewardNumber == 1) return 10L;
        // Reward 3 needs (3 - 1) * 20 = 40 points, matching statusMilestones.
        return Math.multiplyExact((long) rewardNumber - 1L, 20L);
    }

    /** One intelligence reward per ten earned points. */
    public static int intelligenceMilestones(long points) {
        long milestones = Math.max(0L, points) / 10L;
        return (int) Math.min(Integer.MAX_VALUE, milestones);
    }

    public static long intelligenceMilestoneThreshold(int rewardNumber) {
        return rewardNumber <= 0 ? Long.MAX_VALUE : Math.multiplyExact((long) rewardNumber, 10L);
    }

    public static double rewardTierLimit(int rewardNumber, double amountPerTier) {
        if (rewardNumber <= 0 || amountPerTier <= 0.0) return 0.0;
        double limit = rewardNumber * amountPerTier;
        return Double.isFinite(limit) ? limit : Double.MAX_VALUE;
    }

    public static double explosionDamage(double base, double scale, double drained, double cap) {
        // Base 10, scale 2 and 400 drained give 10 + 2 * 20 = 50 before the cap.
        return Math.min(cap, base + scale * Math.sqrt(Math.max(0.0, drained)));
    }

    public static double explosionRadius(double base, double drained, double divisor, double cap) {
        // A non-positive divisor drops the drain term; otherwise base 3, 100 drained and divisor 5
        // give 3 + 10 / 5 = 5 before the cap.
        return divisor <= 0.0 ? Math.min(base, cap)
                : Math.min(Math.max(0.0, cap), Math.max(0.0, base)
                + Math.sqrt(Math.max(0.0, drained)) / divisor);
    }

    public static BarrierResult absorbBarrier(double remaining, double incoming) {
        double safeRemaining = Math.max(0.0, remaining);
        double safeIncoming = Math.max(0.0, incoming);
        double absorbed = Math.min(safeRemaining, safeIncoming);
        double next = safeRemaining - absorbed;
        // 5 remaining against 8 incoming leaves 0 with 3 overflow; anything under one millionth
        // left also counts as shattered.
        return new BarrierResult(next, safeIncoming - absorbed, next <= 1.0E-6);
    }

    public static int luckyEscapeCooldown(long luckPoints) {
        // Each full 100 LUK takes 30 off 600, flooring at 120: 250 LUK gives 540.
        return (int) Math.max(120L, 600L - Math.max(0L, luckPoints) / 100L * 30L);
    }

    public record BarrierResult(double remaining, double overflow, boolean shattered) {
    }

    private KonosubaBalanceMath() {
    }
}
