/*
 * Drives the per-cast overcharge lifecycle from ManasSkillInstance key events, acting only when
 * the instance's skill is a Tensura Magic. A cast begins on press or on an early held tick. When
 * OverchargeCastState.begin returns true, Education God and Quagmire each get beginMagicCast.
 * Every held tick whose native onHeld returns true is forwarded to their onMagicHeld. On release,
 * carriers are synced both before and after the native release runs, and on the server the cast
 * state is then finished.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.skill.EducationGodSkill;
import com.misaria.feature.mushoku.skill.OverchargeCastState;
import com.misaria.feature.mushoku.skill.QuagmireSkill;

import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targets ManasSkillInstance rather than Magic, so every skill's key events pass through these
 * hooks. Each hook filters on instanceof Magic.
 */
@org.spongepowered.asm.mixin.Mixin(io.github.manasmods.manascore.skill.api.ManasSkillInstance.class)
public abstract class OverchargeHeldMixin {

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "onPressed",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD")
    )
    private void misaria$resetBeforeMagicCreatesProjectile(LivingEntity livingEntity,
                                                             int keyNumber,
                                                             int mode,
                                                             CallbackInfo callback) {
        // The cast goes through Object because the mixin class isn't declared as a
        // ManasSkillInstance.
        var instance = (io.github.manasmods.manascore.skill.api.ManasSkillInstance) (Object) this;
        // begin gets true as its fourth argument here and false from the held hook. The two skill
        // hooks run only when begin returns true, so a refused begin leaves Education God and
        // Quagmire untouched.
        if (instance.getSkill() instanceof io.github.manasmods.tensura.ability.magic.Magic
                && OverchargeCastState.begin(instance, livingEntity, mode, true)) {
            // Education God is notified before Quagmire, on both the press path and the held path.
            EducationGodSkill.beginMagicCast(instance, livingEntity, mode);
            QuagmireSkill.beginMagicCast(instance, livingEntity, mode);
        }
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "onHeld",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD")
    )
    private void misaria$resetOverchargeBeforeMagic(LivingEntity livingEntity,
                                                      int ticksPassed,
                                                      int mode,
                                                      org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> callback) {
        // Only ticksPassed of 1 or less can start a cast from holding. A hold that first reaches
        // onHeld at tick 1 begins here, while ticks 2 and later skip straight to the TAIL hook.
        if (ticksPassed <= 1) {
            var instance = (io.github.manasmods.manascore.skill.api.ManasSkillInstance) (Object) this;
            if (instance.getSkill() instanceof io.github.manasmods.tensura.ability.magic.Magic
                    && OverchargeCastState.begin(instance, livingEntity, mode, false)) {
                EducationGodSkill.beginMagicCast(instance, livingEntity, mode);
                QuagmireSkill.beginMagicCast(instance, livingEntity, mode);
            }
        }
    }

    /**
     * At TAIL the native onHeld has already produced its Boolean, which getReturnValue reads.
     * Ticks where it returned false are not forwarded to the skill hooks.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "onHeld",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL")
    )
    private void misaria$trackOvercharge(LivingEntity livingEntity,
                                           int ticksPassed,
                                           int mode,
                                           org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> callback) {
        if (callback.getReturnValue()) {
            var instance = (io.github.manasmods.manascore.skill.api.ManasSkillInstance) (Object) this;
            if (instance.getSkill() instanceof Magic) {
                EducationGodSkill.onMagicHeld(instance, livingEntity, ticksPassed, mode);
                QuagmireSkill.onMagicHeld(instance, livingEntity, ticksPassed, mode);
            }
        }
    }

    /**
     * Runs before the native release, so carriers that already exist get the current charge before
     * the release logic uses them.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "onRelease",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD")
    )
    private void misaria$attachChargeBeforeMagicRelease(LivingEntity livingEntity,
                                                          int ticksPassed,
                                                          int keyNumber,
                                                          int mode,
                                                          CallbackInfo callback) {
        var instance = (io.github.manasmods.manascore.skill.api.ManasSkillInstance) (Object) this;
        if (instance.getSkill() instanceof Magic)
            OverchargeCastState.syncCurrentCarriers(instance, livingEntity);
    }

    /**
     * Syncs again after the native release, so a carrier created during the release is covered as
     * well.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "onRelease",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL")
    )
    private void misaria$attachChargeToReleaseCreatedProjectiles(LivingEntity livingEntity,
                                                                   int ticksPassed,
                                                                   int keyNumber,
                                                                   int mode,
                                                                   CallbackInfo callback) {
        var instance = (io.github.manasmods.manascore.skill.api.ManasSkillInstance) (Object) this;
        if (instance.getSkill() instanceof Magic) {
            OverchargeCastState.syncCurrentCarriers(instance, livingEntity);
            // finish runs only on the logical server. On the client, carriers are still synced but
            // the cast state is never finished here.
            if (!livingEntity.level().isClientSide)
                OverchargeCastState.finish(instance, livingEntity);
        }
    }
}
