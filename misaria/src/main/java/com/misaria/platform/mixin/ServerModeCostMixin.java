/*
 * Routes the aura and magicule costs read by TensuraSkill.isOutOfEnergy through
 * ServerBalanceConfig.nativeCost, so the energy check uses whatever nativeCost returns for the
 * skill id, mode and quoted cost. The boolean argument tells nativeCost which pool is being
 * priced: true for aura, false for magicules.
 */
package com.misaria.platform.mixin;

import com.misaria.platform.config.ServerBalanceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

@org.spongepowered.asm.mixin.Mixin(value = io.github.manasmods.tensura.ability.TensuraSkill.class, remap = false)
public abstract class ServerModeCostMixin {
    /**
     * ModifyExpressionValue receives the native getAuraCost result as quote, followed by
     * isOutOfEnergy's own arguments. require = 1 makes loading fail unless the call is found. wall
     * is only carried for the signature.
     */
    @com.llamalad7.mixinextras.injector.ModifyExpressionValue(
            method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;IF)Z",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getAuraCost(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;I)D"), require = 1)
    private double misaria$aura(double quote, LivingEntity entity, ManasSkillInstance instance, int mode, float wall) {
        return ServerBalanceConfig.nativeCost(instance.getSkillId(), mode, quote, true);
    }

    @com.llamalad7.mixinextras.injector.ModifyExpressionValue(
            method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;IF)Z",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getMagiculeCost(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;I)D"), require = 1)
    private double misaria$magicule(double quote, LivingEntity entity, ManasSkillInstance instance, int mode, float wall) {
        // Same pattern for getMagiculeCost, with false selecting the magicule pool.
        return ServerBalanceConfig.nativeCost(instance.getSkillId(), mode, quote, false);
    }
}
