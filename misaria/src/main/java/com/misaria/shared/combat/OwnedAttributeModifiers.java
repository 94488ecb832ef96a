/*
 * Keeps one modifier, identified by its id, on an entity's attribute in step with a desired state.
 * The modifier is removed when inactive and added or replaced when active. It is written only when
 * the current amount or operation differs, so calling it every tick leaves an unchanged modifier
 * alone.
 */
package com.misaria.shared.combat;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class OwnedAttributeModifiers {
    private OwnedAttributeModifiers() {
    }

    public static void reconcile(LivingEntity entity,
                                 Holder<Attribute> attribute,
                                 ResourceLocation id,
                                 boolean active,
                                 double amount,
                                 AttributeModifier.Operation operation) {
        // A null entity, or an entity without this attribute, gets no change and no error.
        AttributeInstance instance = entity == null ? null : entity.getAttribute(attribute);
        if (instance == null) return;
        if (!active) {
            instance.removeModifier(id);
            return;
        }
        AttributeModifier current = instance.getModifier(id);
        // Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, so only a real
        // change in amount triggers a rewrite.
        if (current == null
                || Double.compare(current.amount(), amount) != 0
                || current.operation() != operation) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    public static void remove(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        // Amount and operation are ignored on the inactive path; they are placeholders here.
        reconcile(entity, attribute, id, false, 0D, AttributeModifier.Operation.ADD_VALUE);
    }
}
