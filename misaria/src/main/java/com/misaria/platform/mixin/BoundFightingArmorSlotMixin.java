/*
 * Locks bound fighting armor into inventory slots by cancelling the vanilla slot checks at HEAD
 * with false. A slot that already holds a bound stack refuses pickup, and no slot accepts a bound
 * stack.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.item.BoundFightingArmorItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Slot.class)
public abstract class BoundFightingArmorSlotMixin {
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void misaria$lockBoundPickup(Player player, CallbackInfoReturnable<Boolean> callback) {
        // Pickup is judged by the stack already in the slot, not by the player, so the lock
        // applies to every player alike.
        ItemStack stack = ((Slot) (Object) this).getItem();
        if (BoundFightingArmorItem.isBound(stack)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void misaria$lockBoundPlacement(ItemStack stack, CallbackInfoReturnable<Boolean> callback) {
        // Placement is judged by the incoming stack. Unbound stacks fall through to the slot's own
        // rules.
        if (BoundFightingArmorItem.isBound(stack)) {
            callback.setReturnValue(false);
        }
    }
}
