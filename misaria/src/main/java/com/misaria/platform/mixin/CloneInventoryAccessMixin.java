/*
 * Stops clone entities from handing over their inventory when a player interacts with them. The
 * humanoid template's inventory interaction is answered with PASS before its body runs. Other
 * humanoid entities keep the original behaviour.
 */
package com.misaria.platform.mixin;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.template.TensuraHumanoidEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraHumanoidEntity.class, remap = false)
public abstract class CloneInventoryAccessMixin {
    /**
     * Clones never open their inventory to an interacting player.
     */
    @Inject(method = "getInventoryInteraction", at = @At("HEAD"), cancellable = true)
    private void misaria$denyCloneInventoryExtraction(
        Player player,
        InteractionHand hand,
        CallbackInfoReturnable<InteractionResult> callback) {
        // The mixin targets the shared humanoid template, so this instanceof test narrows the
        // override to clones. PASS means the interaction is not consumed here.
        if ((Object) this instanceof CloneEntity) {
            callback.setReturnValue(InteractionResult.PASS);
        }
    }
}
