/*
 * Suppresses Tensura's own casting text for magic once the hold runs past the cast time and
 * OverchargeCastState.shouldReplaceNativeCastText agrees. Both hooks run at HEAD and cancel the
 * whole native method, so none of its output is drawn on that call. In every other case the native
 * text runs unchanged.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.skill.OverchargeCastState;
import com.misaria.registry.MisariaTags;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@org.spongepowered.asm.mixin.Mixin(Magic.class)
public abstract class OverchargeActionbarMixin {
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "applyCastingVisual(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/player/Player;III)V",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
            cancellable = true
    )
    private void misaria$replaceCompletedChantText(ManasSkillInstance instance,
                                                     Player player,
                                                     int heldTicks,
                                                     int mode,
                                                     int castingTime,
                                                     org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The test is strictly greater than. With castingTime 40, the native completed-chant
        // visual still runs at heldTicks 40 and is cancelled from tick 41 on.
        if (heldTicks > castingTime && OverchargeCastState.shouldReplaceNativeCastText(instance, player))
            ci.cancel();
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "renderRemainingTime", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void misaria$renderOvercharge(LivingEntity entity, int counter, int castingTime, CallbackInfo callback) {
        // The cast goes through Object because the mixin class isn't a Magic subtype at compile
        // time. At runtime this is the Magic being rendered.
        Magic self = (Magic) (Object) this;
        // Looks up the entity's own instance of this magic. The result is null when the entity
        // doesn't hold the magic, and that null is passed on to shouldReplaceNativeCastText.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(self).orElse(null);
        // A magic whose default instance carries the NO_OVERCHARGE tag always keeps its native
        // remaining-time display, whatever the counter.
        if (!self.createDefaultInstance().is(MisariaTags.NO_OVERCHARGE) && counter > castingTime && OverchargeCastState.shouldReplaceNativeCastText(instance, entity))
            callback.cancel();
    }
}
