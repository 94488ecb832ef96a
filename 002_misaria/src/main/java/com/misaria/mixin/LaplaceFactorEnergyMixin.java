/*
 * Replaces EnergyHelper.increaseMaxEP for entities that have the Laplace factor. The amount is
 * scaled by LaplaceFactorHelper and added to the base value of the MAX_MAGICULE attribute, then
 * maintain runs and the original method is cancelled. Entities without the factor take the normal
 * path.
 */
package com.misaria.mixin;

import com.misaria.skill.LaplaceFactorHelper;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EnergyHelper.class, remap = false)
public abstract class LaplaceFactorEnergyMixin {
    @Inject(method = "increaseMaxEP", at = @At("HEAD"), cancellable = true)
    private static void misaria$scaleLaplaceFactorEpGain(LivingEntity entity, double amount,
                                                           CallbackInfo ci) {
        if (!LaplaceFactorHelper.hasFactor(entity)) return;
        double scaled = LaplaceFactorHelper.scaleEpGain(entity, amount);
        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // An entity without the attribute gains nothing, but maintain still runs and the original
        // method is still cancelled.
        if (magicule != null) magicule.setBaseValue(magicule.getBaseValue() + scaled);
        LaplaceFactorHelper.maintain(entity);
        // Cancelling keeps the original method from also adding the unscaled amount.
        ci.cancel();
    }
}
