/*
 * Gates every use of a ManasSkillInstance through the server balance config. Each injection runs
 * at the head of its target and asks ServerBalanceConfig whether this skill's ID may act in the
 * given mode. On refusal it cancels the target before its own body runs. Activation, press, hold
 * and release are checked by mode, while toggling is checked against the per-ability policy.
 */
package com.misaria.platform.mixin;

import com.misaria.platform.config.ServerBalanceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class ServerModePolicyMixin {
    /**
     * Reads the skill ID from the instance this mixin is merged into; the cast through Object is
     * how mixin code reaches its target type.
     */
    private boolean misaria$allowed(int mode) {
        return ServerBalanceConfig.mayActivate(((ManasSkillInstance) (Object) this).getSkillId(), mode);
    }

    /**
     * require = 1 makes mixin loading fail if the target is not found, so the check cannot
     * silently vanish.
     */
    @Inject(method = "canActivateSkill", at = @At("HEAD"), cancellable = true, require = 1)
    private void misaria$canActivate(LivingEntity owner, int mode, CallbackInfoReturnable<Boolean> ci) {
        if (!misaria$allowed(mode)) ci.setReturnValue(false);
    }

    @Inject(method = "onPressed", at = @At("HEAD"), cancellable = true, require = 1)
    private void misaria$press(LivingEntity owner, int key, int mode, CallbackInfo ci) {
        if (!misaria$allowed(mode)) ci.cancel();
    }

    @Inject(method = "onHeld", at = @At("HEAD"), cancellable = true, require = 1)
    private void misaria$held(LivingEntity owner, int heldTicks, int mode, CallbackInfoReturnable<Boolean> ci) {
        if (!misaria$allowed(mode)) ci.setReturnValue(false);
    }

    @Inject(method = "onRelease", at = @At("HEAD"), cancellable = true, require = 1)
    private void misaria$release(LivingEntity owner, int key, int heldTicks, int mode, CallbackInfo ci) {
        if (!misaria$allowed(mode)) ci.cancel();
    }

    @Inject(method = "canBeToggled", at = @At("HEAD"), cancellable = true, require = 1)
    private void misaria$toggle(LivingEntity owner, CallbackInfoReturnable<Boolean> ci) {
        ManasSkillInstance self = (ManasSkillInstance) (Object) this;
        ServerBalanceConfig.Ability policy = ServerBalanceConfig.ability(self.getSkillId());
        // Refuses only when a policy exists, forbids passive toggling, and the skill is not
        // already toggled; a toggled skill, or one with no policy, falls through to the original
        // method.
        if (policy != null && !policy.allowPassiveToggle.get() && !self.isToggled()) ci.setReturnValue(false);
    }
}
