/*
 * Unit checks for two small helpers. SessionDrain.clear is expected to empty the map before any
 * cleanup runs, call the cleanup for every value even when one throws, and pass each failure to
 * the error sink. TickCadence.advance lets a tick through only when it is later than the last tick
 * let through; 5 passes, then 5 and 4 are refused, then 6 passes.
 */
package com.misaria.shared.ability;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SessionRulesTest {
    @Test
    void drainEmptiesTheMapAndCleansEveryEntryDespiteFailures() {
        Map<String, String> sessions = new LinkedHashMap<>(Map.of("a", "A", "b", "B", "c", "C"));
        List<String> cleaned = new ArrayList<>();
        List<RuntimeException> failures = new ArrayList<>();
        SessionDrain.clear(sessions, value -> {
            cleaned.add(value);
            assertTrue(sessions.isEmpty(), "emptied before cleanup");
            // Only B throws, so three cleanups and one recorded failure show that the drain
            // carried on past it.
            if (value.equals("B")) throw new IllegalStateException("boom");
        }, failures::add);
        assertEquals(3, cleaned.size());
        assertEquals(1, failures.size());
    }

    @Test
    void cadenceLetsEachTickThroughOnce() {
        TickCadence cadence = new TickCadence();
        assertTrue(cadence.advance(5));
        assertFalse(cadence.advance(5));
        assertFalse(cadence.advance(4));
        assertTrue(cadence.advance(6));
    }
}
