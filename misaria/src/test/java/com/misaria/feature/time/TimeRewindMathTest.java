/*
 * Checks two TimeRewindMath helpers. The channel length is doubled, or quadrupled when the flag is
 * true, and capped at the last argument. Ticks are turned into charged seconds rounded up, so 20
 * ticks count as 1 second and 21 ticks as 2.
 */
package com.misaria.feature.time;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TimeRewindMathTest {
    @Test
    void channelRewindsTwiceOrFourTimesItsLengthUpToTheCap() {
        assertEquals(60, TimeRewindMath.worldTicksForChannel(30, false, 1000));
        assertEquals(120, TimeRewindMath.worldTicksForChannel(30, true, 1000));
        // Quadrupling Integer.MAX_VALUE would overflow an int, so a result of exactly 100 shows
        // the cap holds without wrapping around.
        assertEquals(100, TimeRewindMath.worldTicksForChannel(Integer.MAX_VALUE, true, 100));
        // A zero-length channel rewinds nothing, even with the quadrupling flag set.
        assertEquals(0, TimeRewindMath.worldTicksForChannel(0, true, 100));
    }

    @Test
    void partialSecondsAreChargedInFull() {
        assertEquals(1, TimeRewindMath.chargedWorldSeconds(20));
        assertEquals(2, TimeRewindMath.chargedWorldSeconds(21));
        assertEquals(0, TimeRewindMath.chargedWorldSeconds(0));
    }
}
