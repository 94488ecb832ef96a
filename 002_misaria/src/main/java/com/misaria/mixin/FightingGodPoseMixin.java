/*
 * Overrides the humanoid model's arm and body rotations after vanilla setupAnim, driven by the
 * progress value that FightingGodHooks reports for the entity. A progress of zero or less leaves
 * the vanilla pose untouched.
 */
package com.misaria.mixin;

import com.misaria.skill.FightingGodHooks;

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

@Mixin(HumanoidModel.class)
public abstract class FightingGodPoseMixin<T extends LivingEntity> {
    /**
     * Shadowed model parts, so this code writes the same rotations the model renders with.
     */
    @Shadow @Final public ModelPart body;
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void misaria$heavyImpactPose(T entity, float limbSwing, float limbSwingAmount,
                                           float ageInTicks, float netHeadYaw, float headPitch,
                                           CallbackInfo callback) {
        float progress = FightingGodHooks.heavyImpactPoseProgress(entity);
        if (progress <= 0F) return;
        // Progress is stretched so that full strength arrives at 0.7 and holds after it, then
        // eased with a quarter sine; e.g. progress 0.35 gives sin(0.5 × π/2) ≈ 0.71.
        float rise = Mth.sin(Math.min(1F, progress / 0.7F) * (float) Math.PI / 2F);
        // Adds to the vanilla body pitch rather than replacing it, by up to 0.22 radians.
        body.xRot -= 0.22F * rise;
        // Blends the vanilla arm pitch toward -2.85 radians, reaching it fully once rise is 1.
        rightArm.xRot = Mth.lerp(rise, rightArm.xRot, -2.85F);
        leftArm.xRot = Mth.lerp(rise, leftArm.xRot, -2.85F);
        // Yaw and roll are overwritten outright and mirrored between the arms, so any vanilla
        // values there are discarded while progress is positive.
        rightArm.yRot = -0.16F * rise;
        leftArm.yRot = 0.16F * rise;
        rightArm.zRot = 0.08F * rise;
        leftArm.zRot = -0.08F * rise;
    }
}
