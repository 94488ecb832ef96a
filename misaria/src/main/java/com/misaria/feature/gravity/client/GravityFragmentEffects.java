/*
 * Client-side animation of block fragments pulled into a sphere entity. accept turns a network
 * batch into timed effects in the static ACTIVE list, render draws and prunes them each frame at
 * the after-entities stage, and clear empties the list. Each effect chases the sphere's current
 * centre, so it is dropped as soon as that entity is gone from the client level.
 */
package com.misaria.feature.gravity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misaria.feature.gravity.network.GravityFragmentNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class GravityFragmentEffects {
    private static final List<Effect> ACTIVE = new ArrayList<>();

    public static void accept(GravityFragmentNetwork.FragmentBatch batch) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Start times use the level's game time, the same clock render reads, so progress is
        // measured in ticks.
        long now = level.getGameTime();
        for (GravityFragmentNetwork.Fragment fragment : batch.fragments()) {
            BlockState state = Block.stateById(fragment.blockStateId());
            // Air states are skipped because they have nothing to draw.
            if (!state.isAir()) {
                ACTIVE.add(new Effect(
                        batch.sphereEntityId(),
                        Vec3.atCenterOf(BlockPos.of(fragment.position())),
                        state,
                        now,
                        batch.durationTicks()));
            }
        }
        // Cap the queued cosmetic fragments, dropping the oldest first.
        if (ACTIVE.size() > 2048) {
            // Effects are appended in arrival order, so at 2100 entries the first 52 are removed.
            ACTIVE.subList(0, ACTIVE.size() - 2048).clear();
        }
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || ACTIVE.isEmpty()) {
            return;
        }
        double partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Adding the partial tick gives fractional time, so motion stays smooth between ticks.
        double now = minecraft.level.getGameTime() + partialTick;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poses = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        // removeIf draws each surviving effect in the same pass. It drops an effect, by returning
        // true, when its sphere is missing or its progress falls outside the range from 0 up to 1.
        ACTIVE.removeIf(effect -> {
            Entity sphere = minecraft.level.getEntity(effect.sphereEntityId);
            // Duration is floored at 1 to avoid dividing by zero. For example, 10 ticks into a
            // 20-tick effect gives 0.5.
            double progress = (now - effect.started) / Math.max(1.0, effect.duration);
            if (sphere == null || progress < 0.0 || progress >= 1.0) {
                return true;
            }
            progress = Math.clamp(progress, 0.0, 1.0);
            // An ease-out curve: progress 0.5 maps to about 0.81, so fragments move fast at first
            // and slow down near the sphere.
            double eased = 1.0 - Math.pow(1.0 - progress, 2.4);
            Vec3 target = sphere.getBoundingBox().getCenter();
            Vec3 position = effect.start.lerp(target, eased);
            // Crossing the path with the up vector gives a horizontal sideways direction. It is
            // zero for a vertical path, which then gets no sideways bow. The bow peaks at 0.8
            // blocks and the lift at 1.6 blocks at mid-flight.
            Vec3 spread = target.subtract(effect.start).cross(new Vec3(0.0, 1.0, 0.0));
            if (spread.lengthSqr() > 1.0e-6) {
                position = position.add(spread.normalize().scale(Math.sin(progress * Math.PI) * 0.8));
            }
            // Positions are made camera-relative because the pose stack at this stage is in camera
            // space.
            position = position.add(0.0, Math.sin(progress * Math.PI) * 1.6, 0.0)
                    .subtract(camera);
            // Scale shrinks from 0.72 to 0.38 over the flight.
            float scale = (float) (0.72 - progress * 0.34);
            poses.pushPose();
            poses.translate(position.x, position.y, position.z);
            poses.scale(scale, scale, scale);
            minecraft.getBlockRenderer().renderSingleBlock(
                    effect.state,
                    poses,
                    buffers,
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY,
                    ModelData.EMPTY,
                    null);
            poses.popPose();
            return false;
        });
        // Flushes the buffered block geometry drawn above.
        buffers.endBatch();
    }

    public static void clear() {
        ACTIVE.clear();
    }

    private GravityFragmentEffects() {
    }

    private record Effect(
            int sphereEntityId, Vec3 start, BlockState state, long started, int duration) {
    }
}
