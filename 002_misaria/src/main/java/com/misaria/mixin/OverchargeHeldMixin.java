/*
 * Drives the Overcharge life cycle of any skill instance whose skill is a Magic by hooking
 * ManasSkillInstance's key callbacks. The press and the first hold tick call
 * OverchargeCastState.begin before the original handler, and EducationGodSkill and QuagmireSkill
 * get their beginMagicCast calls only when begin returns true. Each later successful hold tick
 * feeds onMagicHeld to both skills. Release syncs carriers before and after the original handler,
 * then calls finish on the server.
 */
package com.misaria.mixin;

import com.misaria.skill.EducationGodSkill;
import com.misaria.skill.OverchargeCastState;
import com.misaria.skill.QuagmireSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Tracks Overcharge across the press, hold and release of a Magic skill.
@Mixin(ManasSkillInstance.class)
public abstract class OverchargeHeldMixin {
    @Inject(method = "onPressed", at = @At("HEAD"))
    private void misaria$resetBeforeMagicCreatesProjectile(LivingEntity entity, int keyNumber, int mode,
        CallbackInfo callback) {
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        // This runs at HEAD, before the original press handler, so begin happens before any
        // projectile the press may create; the true flag marks the press path.
        if (instance.getSkill() instanceof Magic && OverchargeCastState.begin(instance, entity, mode, true)) {
            EducationGodSkill.beginMagicCast(instance, entity, mode);
            QuagmireSkill.beginMagicCast(instance, entity, mode);
        }
    }

    @Inject(method = "onHeld", at = @At("HEAD"))
    private void misaria$resetOverchargeBeforeMagic(LivingEntity entity, int heldTicks, int mode,
        CallbackInfoReturnable<Boolean> callback) {
        // Only heldTicks of 1 or less get through, so this start-of-cast step runs at most once
        // per hold rather than on every tick.
        if (heldTicks > 1) {
            return;
        }
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        if (instance.getSkill() instanceof Magic && OverchargeCastState.begin(instance, entity, mode, false)) {
            EducationGodSkill.beginMagicCast(instance, entity, mode);
            QuagmireSkill.beginMagicCast(instance, entity, mode);
        }
    }

    @Inject(method = "onHeld", at = @At("TAIL"))
    private void misaria$trackOvercharge(LivingEntity entity, int heldTicks, int mode,
        CallbackInfoReturnable<Boolean> callback) {
        // At TAIL, getReturnValue is the original onHeld result; a false result skips per-tick
        // tracking for that tick.
        if (!callback.getReturnValue()) {
            return;
        }
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        if (instance.getSkill() instanceof Magic) {
            EducationGodSkill.onMagicHeld(instance, entity, heldTicks, mode);
            QuagmireSkill.onMagicHeld(instance, entity, heldTicks, mode);
        }
    }

    @Inject(method = "onRelease", at = @At("HEAD"))
    private void misaria$attachChargeBeforeMagicRelease(LivingEntity entity, int heldTicks, int keyNumber, int mode,
        CallbackInfo callback) {
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        if (instance.getSkill() instanceof Magic) {
            // This runs before the original release, so carriers already in the world are synced
            // first.
            OverchargeCastState.syncCurrentCarriers(instance, entity);
        }
    }

    @Inject(method = "onRelease", at = @At("TAIL"))
    private void misaria$attachChargeToReleaseCreatedProjectiles(LivingEntity entity, int heldTicks, int keyNumber,
        int mode, CallbackInfo callback) {
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        if (instance.getSkill() instanceof Magic) {
            // Sync again so carriers created during the release get the charge.
            OverchargeCastState.syncCurrentCarriers(instance, entity);
            // Both sides sync, but finish runs only on the server.
            if (!entity.level().isClientSide) {
                OverchargeCastState.finish(instance, entity);
            }
        }
    }
}
