/*
 * Pins the pure rules under the explosion, theft and faith features as plain numbers: the
 * normalized damage distance, terrain offsets, the ordered crater plan, theft cooldown clamping
 * and tiered subordinate counting. Every call is static or on a fresh plan, so the tests share no
 * state and may run in any order.
 */
package com.misaria.feature.konosuba;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ExplosionRulesTest {
    @Test
    void damageDistanceReachesOneOnTheEdgeAndNothingBelowTheFloor() {
        assertEquals(1.0D, ExplosionGeometry.normalizedDamageDistance(ExplosionMode.EXPLOSION, 10, 0, 10), 1e-9);
        // Half the radius across would give 0.5 alone, so the expected sqrt(0.5) shows the height
        // of 3.1 adds a term of its own instead of being ignored.
        assertEquals(Math.sqrt(0.5D), ExplosionGeometry.normalizedDamageDistance(ExplosionMode.EXPLOSION, 5, 3.1, 10), 1e-9);
        // A point 1.5 below the floor is out of reach even at zero horizontal distance, and the
        // result is exactly infinity.
        assertEquals(Double.POSITIVE_INFINITY, ExplosionGeometry.normalizedDamageDistance(ExplosionMode.CRIMSON_OVERDRIVE, 0, -1.5, 10));
        // The focused cylinder takes the larger ratio, height scaled by the mode.
        double focused = ExplosionGeometry.normalizedDamageDistance(ExplosionMode.FOCUSED, 2, 18, 10);
        // Horizontally 2/10 = 0.2, which loses to 18 over ten times the vertical scale.
        assertEquals(18 / (10 * ExplosionMode.FOCUSED.verticalScale()), focused, 1e-9);
    }

    @Test
    void terrainOffsetSpansCraterFloorToDomeTop() {
        // For radius 10 the last argument at 0 gives the floor 3 below the centre, and at 1 it
        // gives the dome top 8 above.
        assertEquals(new ExplosionGeometry.Offset(0, -3, 0), ExplosionGeometry.terrainOffset(ExplosionMode.EXPLOSION, 10, 0, 0, 0));
        assertEquals(new ExplosionGeometry.Offset(0, 8, 0), ExplosionGeometry.terrainOffset(ExplosionMode.EXPLOSION, 10, 0, 0, 1));
        assertEquals(new ExplosionGeometry.Offset(10, -16, 0), ExplosionGeometry.terrainOffset(ExplosionMode.FOCUSED, 10, 1, 0, 0));
    }

    @Test
    void terrainPlanIsBudgetedUniqueAndGrowsOutward() {
        ExplosionTerrainPlan plan = new ExplosionTerrainPlan(ExplosionMode.EXPLOSION, 4, 10);
        assertEquals(60, plan.size());
        assertEquals(new ExplosionGeometry.Offset(0, 0, 0), plan.next());
        Set<ExplosionGeometry.Offset> seen = new HashSet<>();
        int lastWave = 0;
        ExplosionGeometry.Offset offset;
        while ((offset = plan.next()) != null) {
            assertTrue(seen.add(offset), "offset handed out twice: " + offset);
            // The wave is the horizontal ring, the larger of |x| and |z|, plus |y|, and a later
            // offset never has a smaller one.
            int wave = Math.max(Math.abs(offset.x()), Math.abs(offset.z())) + Math.abs(offset.y());
            assertTrue(wave >= lastWave, "waves go outward");
            lastWave = wave;
        }
        assertTrue(plan.complete());
        assertEquals(0, new ExplosionTerrainPlan(ExplosionMode.FOCUSED, 5, 0).size());
        List<ExplosionGeometry.Offset> whole = ExplosionTerrainPlan.build(ExplosionMode.EXPLOSION, 10, Integer.MAX_VALUE);
        assertTrue(whole.stream().allMatch(o -> o.x() * o.x() + o.z() * o.z() <= 100 && o.y() >= -3 && o.y() <= 8));
    }

    @Test
    void theftCooldownsNeverShrinkOrGoNegative() {
        assertEquals(40, TheftCooldownPolicy.accrue(40, 20));
        assertEquals(0, TheftCooldownPolicy.accrue(-5, -1));
        assertEquals(30, TheftCooldownPolicy.commit(30, 10));
        // The result here is never below the second argument: 60 wins over 40, but 5 leaves 40.
        assertEquals(60, TheftCooldownPolicy.interrupt(10, 40, 60));
        assertEquals(40, TheftCooldownPolicy.interrupt(10, 40, 5));
    }

    @Test
    void faithCountsFullThenReducedThenNothing() {
        // Of 12 followers, the first 5 count fully and the next 5 at 0.5 for 2.5, and the last 2
        // add nothing: 7.5.
        assertEquals(7.5D, FaithRegenerationMath.effectiveSubordinates(12, 5, 5, 0.5D), 1e-9);
        assertEquals(3.0D, FaithRegenerationMath.effectiveSubordinates(3, 5, 5, 0.5D), 1e-9);
        // A factor of 7 does not inflate the second tier: 5 + 5 = 10, not 40.
        assertEquals(10.0D, FaithRegenerationMath.effectiveSubordinates(10, 5, 5, 7.0D), 1e-9);
        assertEquals(0.0D, FaithRegenerationMath.effectiveSubordinates(-4, 5, 5, 0.5D), 1e-9);
    }
}
