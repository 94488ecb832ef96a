/*
 * Hooks three Tensura energy helper methods at their start. For entities whose aura is redirected,
 * increaseMaxEP is cancelled: capacity upkeep runs first, then the scaled gain goes to base max
 * magicule. While the capacity is active, getMaxMagicule and getMaxAura return the capacity's
 * combined maximum and aura reserve. require = 1 makes mixin application fail if any target method
 * cannot be found.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.laplace.LaplaceFactorCapacity;
import com.misaria.feature.mushoku.skill.LaplaceFactorHelper;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EnergyHelper.class, remap = false)
public abstract class LaplaceFactorEnergyMixin {

    @Inject(
            method = "increaseMaxEP",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void misaria$scaleLaplaceFactorEpGain(
            LivingEntity entity, double amount, CallbackInfo ci) {

        if (!LaplaceFactorHelper.redirectsAura(entity)) {
            return;
        }

        // Upkeep runs even when the gain computed below is later rejected.
        LaplaceFactorCapacity.maintain(entity);

        double gain = LaplaceFactorHelper.scaleEpGain(entity, amount);
        AttributeInstance magicule =
                entity.getAttribute(TensuraAttributes.MAX_MAGICULE);

        // A non-finite gain, or one that would push the base past finite range, is dropped while
        // the original increase stays cancelled, so such input adds nothing at all.
        if (magicule != null && Double.isFinite(gain)
                && Double.isFinite(magicule.getBaseValue() + gain)) {
            // The whole scaled gain goes to max magicule.
            magicule.setBaseValue(magicule.getBaseValue() + gain);
        }

        ci.cancel();
    }

    @Inject(
            method = "getMaxMagicule",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void misaria$combinedCapacity(
            LivingEntity entity, CallbackInfoReturnable<Double> cir) {
        if (LaplaceFactorCapacity.active(entity)) {
            cir.setReturnValue(LaplaceFactorCapacity.maximumMagicule(entity));
        }
    }

    @Inject(
            method = "getMaxAura",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void misaria$zeroAura(
            LivingEntity entity, CallbackInfoReturnable<Double> cir) {
        if (LaplaceFactorCapacity.active(entity)) {
            cir.setReturnValue(LaplaceFactorCapacity.auraReserve(entity));
        }
    }
}
