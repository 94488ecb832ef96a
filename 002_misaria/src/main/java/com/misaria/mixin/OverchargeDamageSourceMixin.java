/*
 * Hands every DamageSource built by TensuraSkill.createSource, together with its casting instance,
 * owner and mode, to OverchargeCastState.capture.
 */
package com.misaria.mixin;

import com.misaria.skill.OverchargeCastState;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TensuraSkill.class)
public abstract class OverchargeDamageSourceMixin {
    /**
     * Injecting at RETURN makes the finished source available through getReturnValue; the hook is
     * not cancellable and never replaces the returned source.
     */
    @Inject(method = "createSource", at = @At("RETURN"))
    private void misaria$captureDirectCharge(ManasSkillInstance casting, LivingEntity owner,
        ResourceKey<DamageType> type, int mode, CallbackInfoReturnable<DamageSource> callback) {
        OverchargeCastState.capture(callback.getReturnValue(), casting, owner, mode);
    }
}
