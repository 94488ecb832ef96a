package com.misaria.platform.mixin;

import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.platform.config.MisariaConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Scales cooldowns of Misaria skills by the configured values. */
@Mixin(ManasSkillInstance.class)
public abstract class CooldownConfigMixin {
    /**
     * ordinal 0 picks the first int argument (seconds). The handler also receives every original
     * argument after it.
     */
    @ModifyVariable(method = "setCoolDown(II)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int misaria$scaleConfiguredCooldown(
            int seconds, int originalSeconds, int mode) {
        ResourceLocation id = ((ManasSkillInstance) (Object) this).getSkillId();
        // Only skills in the misaria namespace are rescaled. MisariaConfig runs first, then
        // ServerBalanceConfig adjusts its result per mode.
        return id != null && "misaria".equals(id.getNamespace())
                ? ServerBalanceConfig.cooldown(id, mode, MisariaConfig.cooldown(seconds, id))
                : seconds;
    }
}
