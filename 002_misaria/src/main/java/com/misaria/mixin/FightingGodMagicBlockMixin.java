/*
 * Makes Magic.canActivateSkill return false, skipping its normal checks, whenever
 * FightingGodHooks.blocksMagic reports that the caster is blocked. Otherwise the original check
 * runs unchanged.
 */
package com.misaria.mixin;

import com.misaria.skill.FightingGodHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Magic.class)
public abstract class FightingGodMagicBlockMixin {
    @Inject(method = "canActivateSkill", at = @At("HEAD"), cancellable = true)
    private void misaria$goldenArmorBlocksMagic(ManasSkillInstance magic, LivingEntity caster, int mode,
                                                  CallbackInfoReturnable<Boolean> callback) {
        if (FightingGodHooks.blocksMagic(caster)) callback.setReturnValue(false);
    }
}
