/*
 * After TensuraSkill.createSource builds a damage source, passes that source with the skill
 * instance, caster and mode to OverchargeCastState.capture. The returned source itself is never
 * changed.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.skill.OverchargeCastState;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

@org.spongepowered.asm.mixin.Mixin(TensuraSkill.class)
public abstract class OverchargeDamageSourceMixin {
    /**
     * At RETURN the return value is already set, so getReturnValue reads the finished source. The
     * injection is not cancellable, so it can't alter the source or its flow.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "createSource",
            at = @org.spongepowered.asm.mixin.injection.At("RETURN")
    )
    private void misaria$captureDirectCharge(ManasSkillInstance manasSkill,
                                               LivingEntity sourceEntity,
                                               net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> damageType,
                                               int skillModeUsed,
                                               org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<DamageSource> callback) {
        OverchargeCastState.capture(callback.getReturnValue(), manasSkill, sourceEntity, skillModeUsed);
    }
}
