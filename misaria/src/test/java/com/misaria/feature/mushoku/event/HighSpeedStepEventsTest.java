/*
 * Checks the step-height bonus for fast movers. At movement speed 0.6 the step height is expected
 * to be raised to exactly 1.0 and to stay there. No bonus is added when the base is already 1.5,
 * and the step height falls back to its base once speed drops to 0.1.
 */
package com.misaria.feature.mushoku.event;

import com.misaria.TestHost;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HighSpeedStepEventsTest {
    @Test
    void fastEntitiesStepAtLeastOneBlockAndLoseTheBonusWhenTheySlowDown() {
        ServerPlayer player = TestHost.join();
        double base = player.getAttributeValue(Attributes.STEP_HEIGHT);
        assertTrue(base < 1.0);
        player.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.6);
        TestHost.server().tick(20);
        assertEquals(1.0, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9);
        // A second period must not stack: if the bonus counted toward its own check, the value
        // would rise past 1.0.
        TestHost.server().tick(20);
        assertEquals(1.0, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9, "the bonus does not count against itself");

        player.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.5);
        TestHost.server().tick(20);
        assertEquals(1.5, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9, "already high enough");

        // The base is restored before slowing down so the final assert compares against the
        // original step height.
        player.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(base);
        player.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
        TestHost.server().tick(20);
        assertEquals(base, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9);
    }
}
