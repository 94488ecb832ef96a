/*
 * Records dodges inside Tensura's AttributeHandler event lambdas by passing the dodging server
 * player and the attacker to WaterStyleRuntime.recordDodge. Both hooks fire at the point where
 * their lambda calls TensuraParticleHelper.addServerParticlesAroundSelf, so a record is made only
 * when that call is reached, not on every run of the lambda. The melee hook derives the attacker
 * from the damage source through MisariaAllyHelper. The projectile hook uses the projectile's
 * owner.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.water.runtime.WaterStyleRuntime;
import com.misaria.shared.relationship.MisariaAllyHelper;

import dev.architectury.event.EventResult;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false keeps the lambda$init$N method names and the descriptors below exactly as written,
 * with no mapping lookup.
 */
@org.spongepowered.asm.mixin.Mixin(
        value = io.github.manasmods.tensura.handler.AttributeHandler.class,
        remap = false)
public abstract class NativeDodgeOutcomeMixin {

    /**
     * require = 0 lets loading go on with this hook left unapplied if lambda$init$3 or the
     * particle call isn't found, so melee recording just stops instead of failing. The handler
     * mirrors the lambda's (victim, source, amount) parameters and its EventResult return, hence
     * CallbackInfoReturnable.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "lambda$init$3",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/particle/TensuraParticleHelper;addServerParticlesAroundSelf(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/particles/ParticleOptions;D)V"),
            require = 0)
    private static void misaria$meleeDodge(LivingEntity victim,
                                             net.minecraft.world.damagesource.DamageSource source, float amount,
                                             CallbackInfoReturnable<EventResult> callback) {
        // Only server players are recorded. Other living entities and client-side players are
        // skipped.
        if (victim instanceof ServerPlayer player) {
            WaterStyleRuntime.recordDodge(player, MisariaAllyHelper.resolveDamageOwner(source));
        }
    }

    /**
     * The projectile lambda returns void, hence a plain CallbackInfo. deflection and cancelled are
     * taken only to match its parameters and are never read.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "lambda$init$4",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/particle/TensuraParticleHelper;addServerParticlesAroundSelf(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/particles/ParticleOptions;D)V"),
            require = 0)
    private static void misaria$projectileDodge(HitResult result,
                                                  net.minecraft.world.entity.projectile.Projectile projectile,
                                                  io.github.manasmods.manascore.network.api.util.Changeable<?> deflection,
                                                  io.github.manasmods.manascore.network.api.util.Changeable<?> cancelled,
                                                  CallbackInfo callback) {
        // All three checks must pass. The hit must be an entity hit, the hit entity must be a
        // server player, and the projectile's owner must be a living entity. A block hit or an
        // ownerless projectile records nothing.
        if (result instanceof EntityHitResult entityResult
                && entityResult.getEntity() instanceof ServerPlayer player
                && projectile.getOwner() instanceof LivingEntity owner) {
            WaterStyleRuntime.recordDodge(player, owner);
        }
    }
}
