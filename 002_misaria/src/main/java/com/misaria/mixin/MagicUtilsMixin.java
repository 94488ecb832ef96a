/*
 * Extends chant annulment to Misaria skills: at the head of MagicUtils.hasChantAnnulment it checks
 * the entity's toggled or owned skills and, on a match, returns true before the native check runs.
 */
package com.misaria.mixin;

import com.misaria.registry.MisariaSkills;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.MagicUtils;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MagicUtils.class)
public abstract class MagicUtilsMixin {
    /**
     * The hook can only force true; when neither branch matches, the callback is left untouched,
     * so the native method runs and its own answer stands.
     */
    @Inject(method = "hasChantAnnulment", at = @At("HEAD"), cancellable = true)
    private static void misaria$quagmireChantAnnulment(LivingEntity entity, CallbackInfoReturnable<Boolean> callback) {
        // Toggled Quagmire or Education God, or owning Demonic Soul, Demon God or
        // Laplace, grants chant annulment.
        if (SkillUtils.isSkillToggled(entity, MisariaSkills.QUAGMIRE.get())
            || SkillUtils.isSkillToggled(entity, MisariaSkills.EDUCATION_GOD.get())) {
            // Setting a return value on the cancellable callback also cancels the original method.
            callback.setReturnValue(true);
        } else if (SkillUtils.hasSkill(entity, MisariaSkills.DEMONIC_SOUL.get())
            || SkillUtils.hasSkill(entity, MisariaSkills.DEMON_GOD.get())
            || SkillUtils.hasSkill(entity, MisariaSkills.LAPLACE.get())) {
            callback.setReturnValue(true);
        }
    }
}
