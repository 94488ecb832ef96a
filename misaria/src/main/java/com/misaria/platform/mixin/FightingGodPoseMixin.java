/*
 * After the humanoid model has posed an entity for the frame, overlays a raised-arms pose. Its
 * strength comes from the heavy impact progress that FightingGodHooks reports for that entity.
 * Running at TAIL means the vanilla pose is computed first and then pulled toward the raised one.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.skill.FightingGodHooks;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Raises both arms overhead while a heavy impact is winding up. */
@Mixin(HumanoidModel.class)
public abstract class FightingGodPoseMixin<T extends LivingEntity> {
    @Shadow @Final public ModelPart body;
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void misaria$heavyImpactPose(
            T entity, float walkPosition, float walkSpeed, float age,
            float headYaw, float headPitch, CallbackInfo callback) {
        float progress = FightingGodHooks.heavyImpactPoseProgress(entity);
        // A progress of zero or below leaves the vanilla pose untouched.
        if (progress <= 0.0F) {
            return;
        }

        // The first 70% of progress eases from 0 to 1 along a sine quarter-wave, then holds at 1.
        // Progress 0.35 gives sin(0.5·π/2) ≈ 0.71, and any progress from 0.7 upward gives 1.
        float windup = Mth.sin(Math.min(1.0F, progress / 0.7F) * Mth.HALF_PI);
        body.xRot -= 0.22F * windup;
        // Only the arm pitches blend from the vanilla angle toward a fixed -2.85. Arm yaw and roll
        // are overwritten with values in proportion to windup, mirrored between the right and left
        // arms.
        rightArm.xRot = Mth.lerp(windup, rightArm.xRot, -2.85F);
        leftArm.xRot = Mth.lerp(windup, leftArm.xRot, -2.85F);
        rightArm.yRot = -0.16F * windup;
        leftArm.yRot = 0.16F * windup;
        rightArm.zRot = 0.08F * windup;
        leftArm.zRot = -0.08F * windup;
    }
}
