/*
 * Keeps a single modifier, identified by an owner id, on an entity attribute in step with the
 * wanted state. `reconcile` removes the modifier when it is disabled. It leaves the modifier alone
 * when the amount and operation already match. Otherwise it adds or replaces the modifier as a
 * permanent one.
 */
package com.misaria.util;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Owns a modifier by a stable id so every recalculation can reconcile it.
 */
public final class OwnedAttributeModifiers {
	public static void reconcile(final LivingEntity entity, final Holder<Attribute> attribute, final ResourceLocation ownerId,
			final boolean enabled, final double amount, final AttributeModifier.Operation operation) {
		final AttributeInstance instance = entity == null ? null : entity.getAttribute(attribute);
		// An entity that is null or lacks this attribute makes the call a no-op.
		if (instance == null) return;
		if (!enabled) {
			instance.removeModifier(ownerId);
			return;
		}
		final AttributeModifier existing = instance.getModifier(ownerId);
		// Skipping an identical modifier avoids replacing it on every recalculation.
		// `Double.compare` treats NaN as equal to NaN and tells 0.0 and -0.0 apart.
		if (existing != null && Double.compare(existing.amount(), amount) == 0 && existing.operation() == operation) return;
		instance.addOrReplacePermanentModifier(new AttributeModifier(ownerId, amount, operation));
	}

	public static void remove(final LivingEntity entity, final Holder<Attribute> attribute, final ResourceLocation ownerId) {
		// The amount and operation are ignored once `enabled` is false.
		reconcile(entity, attribute, ownerId, false, 0D, AttributeModifier.Operation.ADD_VALUE);
	}

	private OwnedAttributeModifiers() {
	}
}
