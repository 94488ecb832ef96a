/*
 * Checks EffectOrientationMath.orient, which turns an effect offset given relative to a facing
 * into world axes. WORLD and POSITION return the offset unchanged. YAW turns the offset to the
 * level facing and keeps up as up. YAW_PITCH also tilts the offset with the look direction.
 */
package com.misaria.shared.vfx;

import org.junit.jupiter.api.Test;

import static com.misaria.shared.vfx.EffectOrientationMath.Attachment.*;
import static org.junit.jupiter.api.Assertions.*;

class EffectOrientationMathTest {
    /**
     * Offsets read x as right, y as up and z as forward, so this offset is one block up and two
     * ahead.
     */
    private static final EffectOrientationMath.Vector AHEAD_AND_UP = new EffectOrientationMath.Vector(0, 1, 2);

    @Test
    void worldAndPositionKeepTheOffset() {
        EffectOrientationMath.Vector east = new EffectOrientationMath.Vector(1, 0, 0);
        assertEquals(AHEAD_AND_UP, EffectOrientationMath.orient(AHEAD_AND_UP, east, WORLD));
        assertEquals(AHEAD_AND_UP, EffectOrientationMath.orient(AHEAD_AND_UP, east, POSITION));
    }

    @Test
    void yawTurnsForwardOntoTheLevelFacingAndKeepsUp() {
        EffectOrientationMath.Vector result = EffectOrientationMath.orient(AHEAD_AND_UP,
                new EffectOrientationMath.Vector(1, 1, 0), YAW);
        // The facing (1,1,0) levels to +x, so forward 2 becomes x = 2 and up 1 stays y = 1.
        assertVector(2, 1, 0, result);
        // Right of a player facing +z is -x.
        assertVector(-1, 0, 0, EffectOrientationMath.orient(new EffectOrientationMath.Vector(1, 0, 0),
                new EffectOrientationMath.Vector(0, 0, 1), YAW));
    }

    @Test
    void yawPitchTiltsForwardAndUpWithTheLook() {
        double half = Math.sqrt(0.5);
        EffectOrientationMath.Vector result = EffectOrientationMath.orient(AHEAD_AND_UP,
                new EffectOrientationMath.Vector(1, 1, 0), YAW_PITCH);
        // The look (1,1,0) normalises to (h,h,0), where h = sqrt(0.5). Forward 2 gives (2h,2h,0)
        // and up 1 tilts to (-h,h,0), which sum to (h,3h,0).
        assertVector(2 * half - half, 2 * half + half, 0, result);
        // A zero offset stays zero even when looking straight up, where there is no horizontal
        // facing.
        assertVector(0, 0, 0, EffectOrientationMath.orient(new EffectOrientationMath.Vector(0, 0, 0),
                new EffectOrientationMath.Vector(0, 1, 0), YAW_PITCH));
    }

    private static void assertVector(double x, double y, double z, EffectOrientationMath.Vector actual) {
        assertEquals(x, actual.x(), 1e-9);
        assertEquals(y, actual.y(), 1e-9);
        assertEquals(z, actual.z(), 1e-9);
    }
}
