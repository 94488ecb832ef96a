/*
 * Replaces ExistenceStorage.setMagicule while the owner's Laplace factor capacity is active. In
 * that case it writes the shadowed magicule field directly through a clamp and cancels the
 * original setter. A non-finite value leaves the field untouched, though the setter is still
 * cancelled. Owners without an active capacity use the normal setter.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.laplace.LaplaceFactorCapacity;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ExistenceStorage.class, remap = false)
public abstract class LaplaceFactorStorageMixin {
    @Shadow private double magicule;
    @Shadow protected abstract LivingEntity getOwner();

    @Inject(method = "setMagicule", at = @At("HEAD"), cancellable = true, require = 1)
    private void misaria$combinedStorage(double value, CallbackInfo ci) {
        if (!LaplaceFactorCapacity.active(getOwner())) return;
        if (Double.isFinite(value)) {
            // Keep magicule plus the aura reserve within the combined limit.
            this.magicule = Math.min(value, 4.294967294E9 - LaplaceFactorCapacity.auraReserve(getOwner()));
        }
        ci.cancel();
    }
}
