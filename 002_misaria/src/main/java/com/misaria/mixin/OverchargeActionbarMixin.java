/*
 * Hides Magic's own cast-progress text once a cast is held past its casting time. Both hooks run
 * at the head of a Magic method and cancel it only when heldTicks exceeds castingTime and
 * OverchargeCastState.shouldReplaceNativeCastText agrees. The render hook also leaves alone any
 * skill whose default instance carries the NO_OVERCHARGE tag.
 */
package com.misaria.mixin;

import com.misaria.data.MisariaTags;
import com.misaria.skill.OverchargeCastState;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Suppresses Magic's native cast text once the cast time has passed and
/// Overcharge state should replace it.
@Mixin(Magic.class)
public abstract class OverchargeActionbarMixin {
    @Inject(method = "applyCastingVisual(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;"
        + "Lnet/minecraft/world/entity/player/Player;III)V", at = @At("HEAD"), cancellable = true)
    private void misaria$replaceCompletedChantText(ManasSkillInstance casting, Player player, int heldTicks,
        int mode, int castingTime, CallbackInfo callback) {
        // The check is strictly greater: with castingTime 20, tick 20 still shows the native text
        // and tick 21 is the first that may be cancelled.
        if (heldTicks > castingTime && OverchargeCastState.shouldReplaceNativeCastText(casting, player)) {
            callback.cancel();
        }
    }

    @Inject(method = "renderRemainingTime", at = @At("HEAD"), cancellable = true)
    private void misaria$renderOvercharge(LivingEntity entity, int heldTicks, int castingTime,
        CallbackInfo callback) {
        // The cast goes through Object because the mixin class is not a Magic in source; at
        // runtime this is the target Magic.
        Magic magic = (Magic) (Object) this;
        // orElse(null) passes null on when the entity does not hold this Magic.
        ManasSkillInstance casting = SkillAPI.getSkillsFrom(entity).getSkill(magic).orElse(null);
        if (magic.createDefaultInstance().is(MisariaTags.NO_OVERCHARGE)
            || heldTicks <= castingTime
            || !OverchargeCastState.shouldReplaceNativeCastText(casting, entity)) {
            return;
        }
        callback.cancel();
    }
}
