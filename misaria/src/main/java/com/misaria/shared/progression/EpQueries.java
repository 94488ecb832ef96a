/*
 * Reads an entity's maximum EP through Tensura's energy helper with negatives clamped to zero, and
 * offers a whole-number form and a threshold test built on that clamped value.
 */
package com.misaria.shared.progression;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

public final class EpQueries {
    public static double maximum(LivingEntity entity) {
        return Math.max(0, EnergyHelper.getMaxEP(entity));
    }

    /** Maximum EP rounded down, saturating at {@link Long#MAX_VALUE}. */
    public static long maximumWhole(LivingEntity entity) {
        double value = maximum(entity);
        return value >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.floor(value);
    }

    public static boolean meets(LivingEntity entity, double required) {
        // A negative requirement counts as zero.
        return maximum(entity) >= Math.max(0, required);
    }

    private EpQueries() {
    }
}
