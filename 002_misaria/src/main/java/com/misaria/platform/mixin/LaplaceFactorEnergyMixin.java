/*
 * Intercepts the Tensura energy helper's max-EP increase at its start. For entities whose aura the
 * Laplace factor redirects, the gain is scaled and added to the base max-magicule attribute,
 * upkeep runs, and the original method is cancelled so its own increase never happens. Other
 * entities fall through to the unchanged method.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.skill.LaplaceFactorHelper;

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
    private static void misaria$scaleLaplaceFactorEpGain(
            LivingEntity entity, double amount, CallbackInfo callback) {
        if (!LaplaceFactorHelper.redirectsAura(entity)) {
            return;
        }
        double scaled = LaplaceFactorHelper.scaleEpGain(entity, amount);
        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // An entity without the attribute gets no gain, but upkeep still runs and the original is
        // still cancelled.
        if (magicule != null) {
            magicule.setBaseValue(magicule.getBaseValue() + scaled);
        }
        LaplaceFactorHelper.maintain(entity);
        callback.cancel();
    }
}
