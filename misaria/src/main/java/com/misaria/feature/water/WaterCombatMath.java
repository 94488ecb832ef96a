/*
 * Pure numeric helpers for water-technique combat: damage scaling for several moves, a
 * segment-versus-cylinder hit test, a reach formula and a seconds-to-ticks conversion. The damage
 * methods floor their inputs at zero where they take them directly, and all of them pass the
 * double result through finiteFloat. Callers therefore get a non-negative float, and NaN, infinity
 * or overflow become Float.MAX_VALUE. Every method is static and keeps no state.
 */
package com.misaria.feature.water;

import com.misaria.shared.combat.PhysicalMoveScaling;

public final class WaterCombatMath
{
    private WaterCombatMath()
    {
    }

    /**
     * Delegates the base hit to the shared physical scaling helper with 1.0 as its last factor,
     * then multiplies by the mastery multiplier floored at zero, so a negative mastery yields zero
     * damage.
     */
    public static float artDamage(double physicalFloor, double attackDamage, double weaponMultiplier, double masteryMultiplier)
    {
        double hit = PhysicalMoveScaling.greaterOfMinimumOrAttack(
                physicalFloor,
                attackDamage,
                weaponMultiplier,
                1.0d
        );
        return finiteFloat(hit * Math.max(0.0d, masteryMultiplier));
    }

    /**
     * Treats the formation as an upright cylinder centred on the origin, spanning -halfHeight to
     * +halfHeight on Y, so coordinates must be relative to the formation centre. The Y slab
     * narrows the segment parameter range [min, max]. The horizontal point closest to the axis
     * within that range is then checked against the radius.
     */
    public static boolean segmentIntersectsFormation(
            double startX, double startY, double startZ,
            double endX, double endY, double endZ,
            double radius, double halfHeight
    )
    {
        // A formation with no radius or no height can never be hit.
        if (radius <= 0.0d || halfHeight <= 0.0d)
        {
            return false;
        }
        double min = 0.0d;
        double max = 1.0d;
        double vy = endY - startY;
        // A near-level segment has no slab crossing to compute: it is inside the slab only if its
        // start height is, and then the full range 0..1 stays valid.
        if (Math.abs(vy) < 1e-8d)
        {
            if (Math.abs(startY) > halfHeight)
            {
                return false;
            }
        }
        else
        {
            // These are the slab entry and exit parameters, whose order flips with the sign of vy.
            // Example: startY -2, endY 2, halfHeight 1 gives vy 4, tylo 0.25, tyhi 0.75, so the
            // range becomes [0.25, 0.75].
            double tylo = (-halfHeight - startY) / vy;
            double tyhi = (halfHeight - startY) / vy;
            min = Math.max(min, Math.min(tylo, tyhi));
            max = Math.min(max, Math.max(tylo, tyhi));
            if (min > max)
            {
                return false;
            }
        }
        double vx = endX - startX;
        double vz = endZ - startZ;
        double lenSq = vx * vx + vz * vz;
        // The closest approach to the Y axis is t = -(p·v)/|v|², clamped to the slab range. A
        // purely vertical segment has no horizontal direction, so it uses min. Example: from (-2,
        // 0) to (2, 0) gives t 0.5 and the point (0, 0).
        double t = lenSq < 1e-8d
                ? min
                : Math.clamp(-(startX * vx + startZ * vz) / lenSq, min, max);
        double x = startX + vx * t;
        double z = startZ + vz * t;
        // Squared distances are compared, so no square root is needed.
        return x * x + z * z <= radius * radius;
    }

    /**
     * Returns the larger of the reflected hit and the defender's own weapon-scaled attack, so a
     * weak incoming hit still returns at least a normal attack. Example: 4 × 1.5 = 6 against 5 ×
     * 1.2 = 6 gives 6.
     */
    public static float counterDamage(float rawIncomingDamage, double returnMultiplier,
                                      double attackDamage, double weaponMultiplier)
    {
        double incoming = Math.max(0.0d, rawIncomingDamage) * Math.max(0.0d, returnMultiplier);
        double attack = Math.max(0.0d, attackDamage) * Math.max(0.0d, weaponMultiplier);
        return finiteFloat(Math.max(incoming, attack));
    }

    public static float currentDamage(float baseDamage, int stacks, double perStack)
    {
        // The stack bonus is linear: 3 stacks at 0.1 each gives ×1.3. Negative stacks or a
        // negative per-stack value add nothing.
        double multiplier = 1.0d + Math.max(0, stacks) * Math.max(0.0d, perStack);
        return finiteFloat(Math.max(0.0d, baseDamage) * multiplier);
    }

    public static float echoDamage(float committedDamage, boolean redirect)
    {
        return finiteFloat(Math.max(0.0d, committedDamage) * (redirect ? 0.42d : 0.28d));
    }

    public static float horizonEdgeDamage(float baseDamage, double outerProgress)
    {
        // Damage falls off linearly toward the outer edge, down to 55% at progress 1. Example:
        // progress 0.5 gives ×0.775.
        double edge = Math.clamp(outerProgress, 0.0d, 1.0d);
        return finiteFloat(Math.max(0.0d, baseDamage) * (1.0d - edge * 0.45d));
    }

    public static float damagePerCut(float totalDamage, int cuts)
    {
        // A cut count below 1 is treated as 1, which avoids division by zero.
        int safeCuts = Math.max(1, cuts);
        return finiteFloat(Math.max(0.0d, totalDamage) / safeCuts);
    }

    public static double riptideReach(double attributeReach, boolean ultimate, boolean mastery)
    {
        // Reach is floored at 3, and a non-finite attribute counts as 3. Example: attribute 2.5,
        // ultimate and mastery give 3 + 1.5 + 0.5 = 5.0.
        double baseReach = Math.max(3.0d, Double.isFinite(attributeReach) ? attributeReach : 3.0d);
        double reach = baseReach + (ultimate ? 1.5d : 1.0d);
        return mastery ? reach + 0.5d : reach;
    }

    public static long durationTicks(double seconds)
    {
        // Non-finite or non-positive durations become a single tick rather than zero.
        if (!Double.isFinite(seconds) || seconds <= 0.0d)
        {
            return 1L;
        }
        // The conversion uses 20 ticks per second, rounded. Example: 0.02 s rounds to 0 ticks,
        // which the Math.max below raises to 1.
        double ticks = Math.round(seconds * 20.0d);
        return ticks >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(1L, (long) ticks);
    }

    private static float finiteFloat(double value)
    {
        // NaN and infinities fail isFinite and become Float.MAX_VALUE. Negative finite values
        // become 0.
        if (!Double.isFinite(value) || value >= Float.MAX_VALUE)
        {
            return Float.MAX_VALUE;
        }
        return (float) Math.max(0.0d, value);
    }
}
