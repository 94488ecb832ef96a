/*
 * Runs at the start of ResistSkill.onEffectAdded and makes it return true at once, skipping its
 * own logic, when the resist type is NULLIFICATION and either the effect being added is an
 * AntiRegenerationEffect or the entity is under god-slaying suppression. Resist skills of other
 * types are left to run normally.
 */
package com.misaria.mixin;

import com.misaria.effect.AntiRegenerationEffect;
import com.misaria.skill.SwordGodGalFarionSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Short-circuits nullification resistance for anti-regeneration and god-slaying suppression. */
@Mixin(value = ResistSkill.class, remap = false)
public abstract class AntiRegenerationNullificationMixin {
    @Inject(method = "onEffectAdded", at = @At("HEAD"), cancellable = true)
    private void misaria$bypassEffectNullification(ManasSkillInstance instance, LivingEntity entity, Entity source,
                                                     Changeable<MobEffectInstance> effect,
                                                     CallbackInfoReturnable<Boolean> callback) {
        // A null or empty Changeable counts as not anti-regeneration, so get() is only reached
        // when a value is present.
        boolean applyingAntiRegeneration = effect != null && !effect.isEmpty()
                && effect.get().getEffect().value() instanceof AntiRegenerationEffect;
        // The double cast through Object lets the mixin call getResistType on the instance it is
        // injected into.
        if ((applyingAntiRegeneration || SwordGodGalFarionSkill.isGodSlayingSuppressed(entity))
                && ((ResistSkill) (Object) this).getResistType() == ResistSkill.ResistType.NULLIFICATION) callback.setReturnValue(true);
    }
}
