/*
 * Raises the upper bound of the vanilla MAX_HEALTH attribute to ten million through an accessor on
 * RangedAttribute. It throws IllegalStateException if the attribute is another type or if the new
 * bound did not take effect.
 */
package com.misaria.shared.combat;

import com.misaria.bootstrap.TensuraEvolved;
import com.misaria.platform.mixin.RangedAttributeAccessor;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class HighHealthSupport {
    public static final double MAXIMUM_HEALTH_RANGE = 10_000_000D;
    private static boolean installed;

    private HighHealthSupport() {
    }

    /**
     * Synchronized with the installed flag, so concurrent or repeated calls extend the range at
     * most once.
     */
    public static synchronized void install() {
        if (installed) return;
        if (!(Attributes.MAX_HEALTH.value() instanceof RangedAttribute maximumHealth)) {
            throw new IllegalStateException("Minecraft MAX_HEALTH is no longer a RangedAttribute; Tensura: Isekai Evolved cannot safely enable high-health races.");
        }
        ((RangedAttributeAccessor) maximumHealth).misaria$setMaximum(MAXIMUM_HEALTH_RANGE);
        // Reads the bound back to confirm the accessor write took effect, rather than trusting the
        // call.
        if (maximumHealth.getMaxValue() < 200_000D) {
            throw new IllegalStateException("Failed to extend Minecraft MAX_HEALTH for Demon-Dragon progression.");
        }
        // The flag is set only after every check passes, so a call that threw leaves it false and
        // a later call tries again.
        installed = true;
        TensuraEvolved.LOGGER.info("Extended vanilla MAX_HEALTH range to {} without changing any entity's health.", MAXIMUM_HEALTH_RANGE);
    }
}
