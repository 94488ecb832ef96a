/*
 * Ties Overcharge to TensuraProjectile entities and scales their damage. Each setSkill overload
 * that takes a casting instance passes the projectile and its casting data to
 * OverchargeCastState.capture. setSkill with a parent projectile, and setMagicCircle with a
 * projectile parent, call inherit so child carriers take the parent's charge. In dealDamage,
 * primary and secondary damage are multiplied by the larger of the stored Education God
 * counterspell multiplier and the carrier multiplier.
 */
package com.misaria.mixin;

import com.misaria.skill.OverchargeCastState;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.TensuraProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TensuraProjectile.class)
public abstract class OverchargeProjectileMixin {
    @Inject(method = "setSkill(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;)V",
        at = @At("TAIL"))
    private void misaria$captureOvercharge(ManasSkillInstance casting, CallbackInfo callback) {
        TensuraProjectile projectile = (TensuraProjectile) (Object) this;
        // The single-argument overload has no owner or mode, so the shorter capture form is used.
        OverchargeCastState.capture(projectile, casting);
    }

    @Inject(method = "setSkill(Lnet/minecraft/world/entity/LivingEntity;"
        + "Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;"
        + "Lio/github/manasmods/tensura/ability/TensuraSkill;I)V", at = @At("TAIL"))
    private void misaria$captureDelayedRoot(LivingEntity owner, ManasSkillInstance casting, TensuraSkill skill,
        int mode, CallbackInfo callback) {
        OverchargeCastState.capture((TensuraProjectile) (Object) this, casting, owner, mode);
    }

    @Inject(method = "setSkill(Lnet/minecraft/world/entity/LivingEntity;"
        + "Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;"
        + "Lio/github/manasmods/tensura/ability/TensuraSkill;IF)V", at = @At("TAIL"))
    private void misaria$captureDelayedRootWithDamage(LivingEntity owner, ManasSkillInstance casting,
        TensuraSkill skill, int mode, float damage, CallbackInfo callback) {
        OverchargeCastState.capture((TensuraProjectile) (Object) this, casting, owner, mode);
    }

    @Inject(method = "setSkill(Lio/github/manasmods/tensura/entity/TensuraProjectile;)V",
        at = @At("TAIL"))
    private void misaria$inheritProjectileCharge(TensuraProjectile parent, CallbackInfo callback) {
        OverchargeCastState.inherit((TensuraProjectile) (Object) this, parent);
    }

    @Inject(method = "setMagicCircle(Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"))
    private void misaria$inheritMagicCircleCharge(Entity parent, CallbackInfo callback) {
        // A magic circle parent that is not a TensuraProjectile leaves this projectile's charge
        // untouched.
        if (parent instanceof TensuraProjectile carrier) {
            OverchargeCastState.inherit((TensuraProjectile) (Object) this, carrier);
        }
    }

    /**
     * Together, ordinal 0 and argsOnly pick the first float parameter, the primary damage, and
     * rewrite it on entry.
     */
    @ModifyVariable(method = "dealDamage(Lnet/minecraft/world/entity/Entity;FF)Z",
        at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float misaria$applyPrimaryCharge(float damage) {
        TensuraProjectile projectile = (TensuraProjectile) (Object) this;
        double counterspell = projectile.getPersistentData()
            .getDouble("education_god_counterspell_multiplier");
        // A missing NBT key reads as 0.0, so without a counterspell a non-negative carrier
        // multiplier wins; for example, damage 10 with counterspell 0 and carrier 1.5 gives 15,
        // while a counterspell of 2 would give 20.
        return (float) (damage * Math.max(counterspell, OverchargeCastState.carrierMultiplier(projectile)));
    }

    @Redirect(method = "dealDamage(Lnet/minecraft/world/entity/Entity;FF)Z",
        at = @At(value = "INVOKE",
            target = "Lio/github/manasmods/tensura/entity/TensuraProjectile;getSecondaryDamage()F"))
    private float misaria$applySecondaryCharge(TensuraProjectile projectile) {
        // Every getSecondaryDamage call inside dealDamage is replaced with the scaled value,
        // reusing the primary hook so both damages share one multiplier.
        return misaria$applyPrimaryCharge(projectile.getSecondaryDamage());
    }
}
