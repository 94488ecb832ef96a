/*
 * Emits server-side particles for a gravity-held block mass: a capture line from a block to a
 * target, an orbiting swirl while the mass is held, a trail behind a moving mass, and an impact
 * burst with optional debris from captured block states. All output goes through
 * ServerLevel.sendParticles, so nothing is kept between calls, and the tick argument only
 * throttles and animates.
 */
package com.misaria.feature.gravity;

import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class GravityBoulderVfx {
    /**
     * Purple dust shared by the capture line and the trail.
     */
    private static final DustParticleOptions GRAVITY = new DustParticleOptions(
            new Vector3f(0.42F, 0.10F, 0.72F), 0.9F);

    public static void capture(
            ServerLevel level, Vec3 source, Vec3 target, BlockState sourceState) {
        Vec3 direction = target.subtract(source);
        Vec3 velocity = direction.lengthSqr() < 1.0e-8
                ? Vec3.ZERO
                : direction.normalize().scale(0.18);
        // With a count of 0, vanilla particles treat the offset as motion scaled by speed. This
        // single block particle therefore flies toward the target at 0.18, and a zero-length
        // direction leaves it still.
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, sourceState), source.x, source.y, source.z,
                0, velocity.x, velocity.y, velocity.z, 1.0);
        // Four dust points sit at 1/5 through 4/5 of the line, which leaves both ends clear.
        for (int i = 1; i <= 4; i++) {
            Vec3 p = source.lerp(target, i / 5.0);
            level.sendParticles(GRAVITY, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    public static void held(
            ServerLevel level, Vec3 center, float radius, int mass, long tick) {
        // Runs only on every fourth tick.
        if (mass <= 0 || tick % 4 != 0) {
            return;
        }
        // The point count is mass/12 clamped to 3..12, so mass 60 gives 5 and mass 200 gives 12.
        int points = Math.min(12, Math.max(3, mass / 12));
        for (int i = 0; i < points; i++) {
            // Each point advances by a fixed angle step, and the whole pattern drifts 0.035
            // radians per tick. i % 3 cycles the shells at 0.65, 0.80 and 0.95 of the radius.
            double angle = i * 2.399963 + tick * 0.035;
            double shellRadius = radius * (0.65 + (i % 3) * 0.15);
            Vec3 p = center.add(
                    Math.cos(angle) * shellRadius,
                    Math.sin(angle * 1.7) * radius * 0.45,
                    Math.sin(angle) * shellRadius);
            level.sendParticles(
                    ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.015);
        }
    }

    public static void trail(
            ServerLevel level, Vec3 center, Vec3 velocity, float radius, long tick) {
        if (tick % 2 != 0) {
            return;
        }
        // Sits 0.7 radius opposite the motion. A near-zero velocity keeps the emitter at the
        // centre.
        Vec3 rear = velocity.lengthSqr() < 1.0e-8
                ? Vec3.ZERO
                : velocity.normalize().scale(-radius * 0.7);
        Vec3 p = center.add(rear);
        level.sendParticles(
                GRAVITY, p.x, p.y, p.z, 7, radius * 0.35, radius * 0.35, radius * 0.35, 0.02);
        level.sendParticles(
                ParticleTypes.CLOUD, p.x, p.y, p.z, 4, radius * 0.3, radius * 0.3, radius * 0.3, 0.03);
    }

    public static void impact(ServerLevel level, Vec3 center, float radius) {
        // The count grows by 18 per block of radius within 18..120, so radius 2 gives 36 and
        // radius 10 is capped at 120.
        level.sendParticles(
                ParticleTypes.POOF,
                center.x,
                center.y,
                center.z,
                Math.clamp((int) (radius * 18.0), 18, 120),
                radius * 0.65,
                radius * 0.65,
                radius * 0.65,
                0.18);
    }

    public static void impact(
            ServerLevel level, Vec3 center, float radius, List<BlockState> materials) {
        impact(level, center, radius);
        if (materials == null || materials.isEmpty()) {
            return;
        }
        // Makes radius × 5 emissions, clamped to 6..24, of two particles each, cycling through the
        // materials in order. Radius 3 gives 15 emissions, or 30 particles.
        int debris = Math.clamp((int) (radius * 5.0), 6, 24);
        for (int i = 0; i < debris; i++) {
            BlockState state = materials.get(i % materials.size());
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, state),
                    center.x,
                    center.y,
                    center.z,
                    2,
                    radius * 0.42,
                    radius * 0.42,
                    radius * 0.42,
                    0.22);
        }
    }

    private GravityBoulderVfx() {
    }
}
