/*
 * Checks that TimeFieldRules.withinSphere counts points at exactly the radius as inside: a point 5
 * away with radius 5 is inside, and radius 0 contains only the centre itself.
 */
package com.misaria.feature.time;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TimeFieldRulesTest {
    @Test
    void pointsOnTheEdgeAreInsideAndBeyondItOutside() {
        assertTrue(TimeFieldRules.withinSphere(1, 2, 3, 1, 2, 3, 0));
        assertTrue(TimeFieldRules.withinSphere(3, 4, 0, 0, 0, 0, 5));
        assertTrue(TimeFieldRules.withinSphere(10, 12, 10, 10, 10, 10, 5));
        assertFalse(TimeFieldRules.withinSphere(3, 4, 0.01, 0, 0, 0, 5));
        // The distance from the centre is sqrt(48), which is about 6.93, just past 6.9, so this
        // point is outside.
        assertFalse(TimeFieldRules.withinSphere(4, 4, 4, 0, 0, 0, 6.9));
    }
}
