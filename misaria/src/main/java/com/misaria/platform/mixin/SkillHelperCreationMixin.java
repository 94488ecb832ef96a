/*
 * Runs ahead of SkillHelper.learnSkill. When SkillGrantService reports that the selected instance
 * was already handled by its own creation path, it makes learnSkill return false without running
 * its body.
 */
package com.misaria.platform.mixin;

import com.misaria.shared.progression.SkillGrantService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SkillHelper.class)
public abstract class SkillHelperCreationMixin {
    /**
     * The full descriptor pins this exact overload, so other learnSkill signatures are untouched.
     */
    @Inject(method = "learnSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;I)Z",
            at = @At("HEAD"), cancellable = true)
    private static void misaria$preventSecondCreationGrant(LivingEntity entity, ManasSkillInstance selected, int removeTime,
                                                             CallbackInfoReturnable<Boolean> callback) {
        if (SkillGrantService.consumeNativeCreationHandled(selected)) callback.setReturnValue(false);
    }
}
