package com.misaria.mixin;

import com.misaria.config.MisariaConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ManasSkillInstance.class)
public abstract class CooldownConfigMixin {
    /**
     * Rewrites the first int argument before the body runs. Only skills in the misaria namespace
     * are scaled. Other skills and a null id keep the value unchanged.
     */
    @ModifyVariable(method = "setCoolDown(II)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int misaria$scaleConfiguredCooldown(int seconds) {
        ResourceLocation skillId = ((ManasSkillInstance) (Object) this).getSkillId();
        return skillId != null && "misaria".equals(skillId.getNamespace())
                ? MisariaConfig.cooldown(seconds, skillId) : seconds;
    }
}
