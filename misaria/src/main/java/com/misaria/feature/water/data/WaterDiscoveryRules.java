/*
 * Thresholds and pure predicates deciding when a player has met each water art's discovery
 * condition. The runtime tracker supplies the counts, ticks and health values. Windows are
 * measured in game ticks.
 */
package com.misaria.feature.water.data;

public final class WaterDiscoveryRules
{
    public static final int STILLWATER_RESPONSES = 3;
    public static final double HORIZON_DISTANCE = 30.0d;
    public static final long HORIZON_STRIKE_WINDOW = 20L;
    /**
     * The sprint heading counts as straight while the dot product of unit headings stays at or
     * above this cosine, so turns of up to 35 degrees are allowed.
     */
    public static final double HORIZON_DIRECTION_COSINE = Math.cos(Math.toRadians(35.0d));
    public static final int CURRENT_TARGETS = 2;
    public static final long MULTI_TARGET_WINDOW = 200L;
    public static final double HEAVENFALL_HEALTH_FRACTION = 0.5d;
    public static final long HEAVENFALL_RESPONSE_WINDOW = 160L;

    private WaterDiscoveryRules()
    {
    }

    public static boolean stillwater(int successfulResponses, boolean damagedSinceFlow)
    {
        return !damagedSinceFlow && successfulResponses >= STILLWATER_RESPONSES;
    }

    public static boolean horizon(long tick, long qualifiedUntil)
    {
        // The check is inclusive, so a deadline equal to the current tick still qualifies. A zero
        // deadline never qualifies at positive ticks.
        return qualifiedUntil >= tick;
    }

    public static boolean riptide(double minimumGroundClearance, double targetGroundClearance)
    {
        // Both the attacker and the target must be at least 5 blocks above the ground.
        return minimumGroundClearance >= 5.0d && targetGroundClearance >= 5.0d;
    }

    public static boolean current(long tick, long firstStrikeTick, int uniqueTargets, boolean continuouslyMoving)
    {
        // A first strike tick of 0 means no sequence has started. The window is inclusive: a
        // strike 200 ticks after the first still counts.
        return continuouslyMoving
                && firstStrikeTick > 0L
                && tick - firstStrikeTick <= MULTI_TARGET_WINDOW
                && uniqueTargets >= CURRENT_TARGETS;
    }

    public static boolean heavenfallSetup(float currentHealth, float maximumHealth)
    {
        // The positive maximum guards against a zero-health entity qualifying. Example: 10 of 20
        // health qualifies.
        return maximumHealth > 0.0f && currentHealth <= maximumHealth * HEAVENFALL_HEALTH_FRACTION;
    }
}
