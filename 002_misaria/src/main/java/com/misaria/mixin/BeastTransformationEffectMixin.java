/*
 * Cancels each tick of BeastTransformationEffect, returning true from applyEffectTick, while the
 * entity's Demon God transform is active or its Laplace skill reports the demon god state.
 * Entities with neither skill, or with them inactive, tick normally.
 */
package com.misaria.mixin;

import com.misaria.registry.MisariaSkills;
import com.misaria.skill.DemonGodSkill;
import com.misaria.skill.LaplaceSkill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.effect.ability.BeastTransformationEffect;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BeastTransformationEffect.class)
public abstract class BeastTransformationEffectMixin {
    @Inject(method = "applyEffectTick", at = @At("HEAD"), cancellable = true)
    private void misaria$suppressLightningForDemonTransform(LivingEntity entity, int amplifier,
                                                              CallbackInfoReturnable<Boolean> callback) {
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        // A missing skill maps to false, and the || short-circuits, so Laplace is checked only
        // when Demon God is absent or inactive.
        boolean transformed = skills.getSkill(MisariaSkills.DEMON_GOD.get())
                .map(instance -> DemonGodSkill.isTransformActive(instance, entity)).orElse(false)
                || skills.getSkill(MisariaSkills.LAPLACE.get())
                .map(instance -> LaplaceSkill.isDemonGodActive(instance, entity)).orElse(false);
        // Setting the return value at the head skips the entire original tick body.
        if (transformed) callback.setReturnValue(true);
    }
}
