/*
 * Stops a second native grant of a skill instance: at the head of SkillHelper.learnSkill it asks
 * SkillGrantService.consumeNativeCreationHandled about the selected instance and, on true, ends
 * the call early.
 */
package com.misaria.mixin;

import com.misaria.util.SkillGrantService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Skips `SkillHelper.learnSkill(LivingEntity, ManasSkillInstance, int)` for a
/// skill instance whose creation grant was already handled.
@Mixin(SkillHelper.class)
public abstract class SkillHelperCreationMixin {
    @Inject(method = "learnSkill(Lnet/minecraft/world/entity/LivingEntity;"
        + "Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;I)Z", at = @At("HEAD"),
        cancellable = true)
    private static void misaria$preventSecondCreationGrant(LivingEntity entity, ManasSkillInstance selected,
        int removeTime, CallbackInfoReturnable<Boolean> callback) {
        // On false, the callback is untouched and learnSkill runs normally with its own result.
        if (SkillGrantService.consumeNativeCreationHandled(selected)) {
            // Returning false also cancels the native method, so the skill is not learned through
            // this call.
            callback.setReturnValue(false);
        }
    }
}
