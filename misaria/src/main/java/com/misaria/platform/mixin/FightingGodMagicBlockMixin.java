/*
 * Hooks Magic.canActivateSkill at HEAD and returns false whenever FightingGodHooks.blocksMagic
 * holds for the caster. In that case none of the magic's own activation rules are checked. The
 * magic instance and mode play no part in the decision.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.skill.FightingGodHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Denies magic activation for casters whose magic Fighting God currently blocks. */
@Mixin(Magic.class)
public abstract class FightingGodMagicBlockMixin {
    @Inject(method = "canActivateSkill", at = @At("HEAD"), cancellable = true)
    private void misaria$goldenArmorBlocksMagic(
            ManasSkillInstance magic, LivingEntity caster, int mode,
            CallbackInfoReturnable<Boolean> callback) {
        // When blocksMagic is false, the callback is left alone and the original check decides.
        if (FightingGodHooks.blocksMagic(caster)) {
            callback.setReturnValue(false);
        }
    }
}
