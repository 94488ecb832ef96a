/*
 * Checks GravityCapturePlan.offsets at radius 2.5 against a brute-force count of the sphere, then
 * checks nearest-first order, that two calls give the same list, and that the list at radius 1.5
 * is its prefix.
 */
package com.misaria.feature.gravity;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GravityCapturePlanTest {
    @Test
    void offsetsCoverTheSphereOnceEachNearestFirstInAStableOrder() {
        // Radius 2.5 squared is 6.25, the bound used in the brute-force count below.
        List<GravityCapturePlan.Offset> plan = GravityCapturePlan.offsets(2.5D);
        assertEquals(plan.size(), new HashSet<>(plan).size(), "each offset once");
        int inside = 0;
        // The cube from -3 to 3 is wider than floor(2.5) = 2, so no point within the radius can
        // fall outside it.
        for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) for (int z = -3; z <= 3; z++) {
            if (x * x + y * y + z * z <= 6.25D) inside++;
        }
        assertEquals(inside, plan.size(), "every block within the radius");
        assertEquals(new GravityCapturePlan.Offset(0, 0, 0), plan.get(0));
        for (int i = 1; i < plan.size(); i++) {
            // Squared distances never decrease along the list; equal ones are allowed, since ties
            // are ordered by y, x, z.
            assertTrue(distance(plan.get(i - 1)) <= distance(plan.get(i)), "nearest first");
        }
        assertEquals(plan, GravityCapturePlan.offsets(2.5D));
        // A cursor index saved while the radius was 1.5 still points at the same offset after it
        // grows to 2.5.
        assertEquals(plan.subList(0, GravityCapturePlan.offsets(1.5D).size()), GravityCapturePlan.offsets(1.5D),
                "a saved cursor stays valid when the radius grows");
    }

    /**
     * Squared distance, so the order is compared without square roots.
     */
    private static int distance(GravityCapturePlan.Offset offset) {
        return offset.x() * offset.x() + offset.y() * offset.y() + offset.z() * offset.z();
    }
}
