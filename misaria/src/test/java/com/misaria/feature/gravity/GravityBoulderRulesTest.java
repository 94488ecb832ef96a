/*
 * Tests the pure number rules of the gravity boulder: average hardness, impact damage, whether a
 * block breaks or is restored, speed loss in flight and through blocks, and how fast captured mass
 * grows. Each case is a direct call with fixed inputs, and the checks include NaN, infinite and
 * overflowing inputs.
 */
package com.misaria.feature.gravity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GravityBoulderRulesTest {
    @Test
    void impactDamageFloorsSpeedAndClampsTheMaterial() {
        // Total hardness 12 over 4 blocks averages 3.0; a NaN total gives 0.0.
        assertEquals(3.0D, GravityBoulderMath.averageHardness(12.0D, 4), 1e-9);
        assertEquals(0.0D, GravityBoulderMath.averageHardness(Double.NaN, 4), 1e-9);
        // A speed of 0.1 still yields 2.0 damage; the overload with a sixth argument of 100.0
        // raises it to 8.0.
        assertEquals(2.0F, GravityBoulderMath.entityImpactDamage(4, 0.1D, 0, 2.0D, 1.0D), 1e-6);
        assertEquals(8.0F, GravityBoulderMath.entityImpactDamage(4, 0.1D, 0, 2.0D, 1.0D, 100.0D), 1e-6);
        // Infinite speed gives Float.MAX_VALUE rather than infinity.
        assertEquals(Float.MAX_VALUE, GravityBoulderMath.entityImpactDamage(4, Double.POSITIVE_INFINITY, 0, 2.0D, 1.0D));
    }

    @Test
    void blocksBreakOnlyWhenHardEnoughAndComeBackOnlyIntoLoadedAir() {
        // Equal values break (3.0 against 3.0), a block of hardness -1 never breaks even against
        // 100, and 2.0 against 3.0 does not.
        assertTrue(GravityBoulderMath.canBreakBlock(3.0D, 3.0F));
        assertFalse(GravityBoulderMath.canBreakBlock(100.0D, -1.0F));
        assertFalse(GravityBoulderMath.canBreakBlock(2.0D, 3.0F));
        assertTrue(GravityBoulderMath.restoreOriginalBlock(true, true));
        assertFalse(GravityBoulderMath.restoreOriginalBlock(false, true));
    }

    @Test
    void speedDecaysInFlightAndThroughBlocks() {
        // Passing through a block keeps 92% of the speed.
        assertEquals(0.92D, GravityBoulderMath.blockPenetrationVelocity(1.0D), 1e-9);
        // A drag of 0.1 turns speed 1.0 into 0.9, a drag of 2.0 leaves it at 1.0, and a NaN speed
        // becomes 0.0.
        assertEquals(0.9D, GravityBoulderMath.flightVelocity(1.0D, 0.1D), 1e-9);
        assertEquals(1.0D, GravityBoulderMath.flightVelocity(1.0D, 2.0D), 1e-9);
        assertEquals(0.0D, GravityBoulderMath.flightVelocity(Double.NaN), 1e-9);
    }

    @Test
    void capturedMassRisesLinearlyRoundedUp() {
        // 10 * 1 / 3 = 3.33 rounds up to 4; step 0 gives 0, and step 5 of 3 stays at the full 10.
        assertEquals(4, GravityCapturePacing.targetMass(10, 1, 3));
        assertEquals(0, GravityCapturePacing.targetMass(10, 0, 3));
        assertEquals(10, GravityCapturePacing.targetMass(10, 5, 3));
        // Integer.MAX_VALUE * 999 would overflow an int, so a positive result shows the product is
        // taken in a wider type.
        assertTrue(GravityCapturePacing.targetMass(Integer.MAX_VALUE, 999, 1000) > 0, "no int overflow");
    }
}
