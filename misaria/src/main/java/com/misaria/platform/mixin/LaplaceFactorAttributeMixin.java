/*
 * Overrides LivingEntity.getAttributeValue for the max magicule and max aura attributes while the
 * entity's Laplace factor capacity is active. For those entities it returns the capacity's
 * combined maximum for magicule and its aura reserve for aura, in place of the attribute's
 * computed value. Every other attribute, and any entity without an active capacity, reads
 * normally.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.laplace.LaplaceFactorCapacity;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LaplaceFactorAttributeMixin {
    @Inject(method = "getAttributeValue", at = @At("HEAD"), cancellable = true)
    private void misaria$factorCapacity(Holder<Attribute> attribute, CallbackInfoReturnable<Double> cir) {
        if (!attribute.equals(TensuraAttributes.MAX_MAGICULE) && !attribute.equals(TensuraAttributes.MAX_AURA)) return;
        LivingEntity entity = (LivingEntity)(Object)this;
        if (!LaplaceFactorCapacity.active(entity)) return;
        cir.setReturnValue(attribute.equals(TensuraAttributes.MAX_AURA)
                ? LaplaceFactorCapacity.auraReserve(entity)
                : LaplaceFactorCapacity.maximumMagicule(entity));
    }
}
