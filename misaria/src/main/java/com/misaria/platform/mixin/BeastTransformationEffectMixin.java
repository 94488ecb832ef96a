/*
 * Cancels the beast transformation effect's tick logic for an entity whose Demon God transform is
 * active. The transform counts when it comes from the Demon God skill itself or from the Laplace
 * skill's Demon God state. The check runs at HEAD, so on a match the original tick body is skipped
 * and true is returned.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.skill.DemonGodSkill;
import com.misaria.feature.mushoku.skill.LaplaceSkill;
import com.misaria.registry.MisariaSkills;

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
    private void misaria$suppressLightningForDemonTransform(
        LivingEntity entity,
        int amplifier,
        CallbackInfoReturnable<Boolean> callback) {
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        // An entity lacking a skill gets an empty Optional, which orElse(false) turns into false.
        // The Laplace lookup only runs when the Demon God check fails.
        boolean transform = skills.getSkill(MisariaSkills.DEMON_GOD.get())
            .map(instance -> DemonGodSkill.isTransformActive(instance, entity)).orElse(false)
            || skills.getSkill(MisariaSkills.LAPLACE.get())
                .map(instance -> LaplaceSkill.isDemonGodActive(instance, entity)).orElse(false);
        if (transform) {
            callback.setReturnValue(true);
        }
    }
}
