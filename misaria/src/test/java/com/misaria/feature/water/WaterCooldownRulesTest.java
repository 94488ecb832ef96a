/*
 * Unit checks two water cooldown helpers. ensureCapacity pads a short list with zeros up to the
 * requested size and returns the same list when it is already long enough. The flow policy gives
 * one second when the flow is not mastered, and creates a cooldown entry only in that case.
 */
package com.misaria.feature.water;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WaterCooldownRulesTest {
    @Test
    void shortCooldownListsArePaddedWithZerosAndLongOnesKept() {
        List<Integer> existing = List.of(5, 3);
        assertEquals(List.of(5, 3, 0, 0), WaterCooldownState.ensureCapacity(existing, 4));
        // When the list is long enough, the same instance comes back and it is left unchanged.
        assertSame(existing, WaterCooldownState.ensureCapacity(existing, 2));
        assertEquals(List.of(5, 3), existing);
    }

    @Test
    void masteredFlowHasNoCooldownEntry() {
        assertEquals(1, WaterFlowCooldownPolicy.seconds(false));
        assertTrue(WaterFlowCooldownPolicy.shouldCreateEntry(false));
        assertFalse(WaterFlowCooldownPolicy.shouldCreateEntry(true));
    }
}
