/*
 * Reads an entity's maximum EP from Tensura and clamps a negative result to zero; the other two
 * methods build on that clamped value.
 */
package com.misaria.util;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * Small helper around Tensura's EP API.
 */
public final class EpQueries {
	public static double maximum(final LivingEntity entity) {
		return Math.max(0D, EnergyHelper.getMaxEP(entity));
	}

	public static long maximumWhole(final LivingEntity entity) {
		final double value = maximum(entity);
		// Floors fractional EP, so 12.9 becomes 12, and returns Long.MAX_VALUE for values at or
		// above it.
		return value >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.floor(value);
	}

	public static boolean meets(final LivingEntity entity, final double required) {
		// A negative requirement counts as zero, so it is always met.
		return maximum(entity) >= Math.max(0D, required);
	}

	private EpQueries() {
	}
}
