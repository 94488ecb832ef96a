/*
 * Ties overcharge to TensuraProjectile instances and applies it when the projectile deals damage.
 * The three setSkill overloads that take a skill instance report the projectile to
 * OverchargeCastState.capture after the native setter finishes. The projectile-taking setSkill and
 * setMagicCircle instead copy charge from an existing carrier through inherit. In dealDamage, both
 * primary and secondary damage are scaled by the larger of a counterspell multiplier stored in
 * persistent data and the carrier multiplier.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.skill.OverchargeCastState;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@org.spongepowered.asm.mixin.Mixin(TensuraProjectile.class)
public abstract class OverchargeProjectileMixin {
    /**
     * The single-argument setSkill only has the instance, so capture gets no caster or mode here,
     * unlike the two overloads below.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "setSkill(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;)V",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL")
    )
    private void misaria$captureOvercharge(ManasSkillInstance manasSkill, CallbackInfo callback) {
        OverchargeCastState.capture((TensuraProjectile) (Object) this, manasSkill);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "setSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lio/github/manasmods/tensura/ability/TensuraSkill;I)V",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL")
    )
    private void misaria$captureDelayedRoot(LivingEntity sourceEntity,
                                              ManasSkillInstance manasSkill,
                                              io.github.manasmods.tensura.ability.TensuraSkill skillUsed,
                                              int skillModeUsed,
                                              CallbackInfo callback) {
        // skillUsed is not read. Only the instance, the caster and the mode reach capture.
        OverchargeCastState.capture((TensuraProjectile) (Object) this, manasSkill, sourceEntity, skillModeUsed);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "setSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lio/github/manasmods/tensura/ability/TensuraSkill;IF)V",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL")
    )
    private void misaria$captureDelayedRootWithDamage(LivingEntity sourceEntity,
                                                        ManasSkillInstance manasSkill,
                                                        io.github.manasmods.tensura.ability.TensuraSkill skillUsed,
                                                        int skillModeUsed,
                                                        float damageMultiplier,
                                                        CallbackInfo callback) {
        // Same capture as the four-argument overload. The extra damageMultiplier parameter is not
        // read by this hook.
        OverchargeCastState.capture((TensuraProjectile) (Object) this, manasSkill, sourceEntity, skillModeUsed);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "setSkill(Lio/github/manasmods/tensura/entity/TensuraProjectile;)V",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL")
    )
    private void misaria$inheritProjectileCharge(TensuraProjectile projectile, CallbackInfo callback) {
        // Passes this projectile first and the given projectile second.
        OverchargeCastState.inherit((TensuraProjectile) (Object) this, projectile);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "setMagicCircle(Lnet/minecraft/world/entity/Entity;)V",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL")
    )
    private void misaria$inheritMagicCircleCharge(Entity magicCircle, CallbackInfo callback) {
        // Only a circle that is itself a TensuraProjectile can hand on charge. Any other entity
        // set as the circle is ignored.
        if (magicCircle instanceof TensuraProjectile carrier)
            OverchargeCastState.inherit((TensuraProjectile) (Object) this, carrier);
    }

    /**
     * argsOnly with ordinal 0 selects the first float parameter of dealDamage(Entity, float,
     * float), the primary damage. It is rewritten at HEAD, before the method body reads it.
     */
    @org.spongepowered.asm.mixin.injection.ModifyVariable(
            method = "dealDamage(Lnet/minecraft/world/entity/Entity;FF)Z",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private float misaria$applyPrimaryCharge(float original) {
        var projectile = (TensuraProjectile) (Object) this;
        // CompoundTag.getDouble returns 0 when the key is missing, so without a stored
        // counterspell value the carrier multiplier alone decides.
        double explicit = projectile.getPersistentData()
                .getDouble("education_god_counterspell_multiplier");
        // Takes the larger multiplier, not the product. With a stored 1.5 and a carrier 1.2, 10
        // damage becomes 15.
        return (float) (original * Math.max(explicit, OverchargeCastState.carrierMultiplier(projectile)));
    }

    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "dealDamage(Lnet/minecraft/world/entity/Entity;FF)Z",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/entity/TensuraProjectile;getSecondaryDamage()F")
    )
    private float misaria$applySecondaryCharge(TensuraProjectile projectile) {
        // Replaces each getSecondaryDamage call inside dealDamage with its charged value. Reusing
        // the primary scaling gives both damages the same multiplier.
        return misaria$applyPrimaryCharge(projectile.getSecondaryDamage());
    }
}
