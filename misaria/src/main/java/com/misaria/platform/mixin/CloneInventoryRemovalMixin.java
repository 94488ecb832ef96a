/*
 * At the start of a clone's no-argument remove, empties its synthetic inventory through
 * CloneInventorySafety.
 */
package com.misaria.platform.mixin;

import com.misaria.shared.inventory.CloneInventorySafety;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CloneEntity.class, remap = false)
public abstract class CloneInventoryRemovalMixin {
    /**
     * Clears the clone's synthetic inventory before the clone is removed.
     */
    @Inject(method = "remove()V", at = @At("HEAD"))
    private void misaria$discardSyntheticInventory(CallbackInfo callback) {
        // Because the injection is at HEAD, the clear runs before any of remove's own work. Only
        // the remove()V overload is targeted.
        CloneInventorySafety.clearSyntheticInventory((CloneEntity) (Object) this);
    }
}
