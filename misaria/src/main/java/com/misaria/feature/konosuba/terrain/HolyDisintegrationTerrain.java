/*
 * Clears a vertical cylinder of blocks above a floor point, spread over several server ticks.
 * start precomputes the positions layer by layer, beginning one block above the floor, and
 * registers a timed job on the caster. Each tick, that job passes positions to
 * ExplosionTerrainPolicy.destroy until 32 removals succeed or the list runs out. inside gives the
 * matching point-in-cylinder test for a block through HolyCylinderMath.
 */
package com.misaria.feature.konosuba.terrain;

import com.misaria.feature.konosuba.HolyCylinderMath;
import com.misaria.shared.ability.AbilitySessionRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class HolyDisintegrationTerrain {
    /**
     * Only successful removals count, so refused positions are used up for free and one tick may
     * scan well past 32 positions.
     */
    private static final int CHANGES_PER_TICK = 32;
    /**
     * With radius 5 each layer holds 81 positions, so the cap fills after 9 full layers plus 39
     * blocks of the tenth, and any taller cylinder is left uncleared above that.
     */
    private static final int MAX_BLOCKS = 768;
    private static final AbilitySessionRegistry.TimedChannel JOBS = AbilitySessionRegistry.timedChannel(
            ResourceLocation.fromNamespaceAndPath("misaria", "konosuba/holy_terrain"));

    public static void start(ManasSkillInstance skill, LivingEntity caster, Vec3 floor, double radius, double height) {
        if (!(caster.level() instanceof ServerLevel level) || radius <= 0.0 || height <= 0.0) return;
        BlockPos center = BlockPos.containing(floor);
        // The loop bound is rounded up so fractional radii scan far enough, while the circle test
        // uses the exact radius: radius 2.5 scans -3..3 but keeps only dx²+dz² ≤ 6.25.
        int separateRadius = Math.max(1, (int) Math.ceil(radius));
        int separateHeight = Math.max(1, (int) Math.ceil(height));
        List<BlockPos> positions = new ArrayList<>();
        // dy starts at 1, so the floor block is never removed, and every loop stops once the cap
        // is reached.
        for (int dy = 1; dy <= separateHeight && positions.size() < MAX_BLOCKS; dy++) {
            for (int dx = -separateRadius; dx <= separateRadius && positions.size() < MAX_BLOCKS; dx++) {
                for (int dz = -separateRadius; dz <= separateRadius && positions.size() < MAX_BLOCKS; dz++) {
                    if (dx * (double) dx + dz * (double) dz <= radius * radius) {
                        positions.add(center.offset(dx, dy, dz).immutable());
                    }
                }
            }
        }
        // The one-element array lets the lambda keep its position in the list across ticks.
        int[] cursor = {0};
        JOBS.start(caster, (owner, now) -> {
            // The job cancels if the caster changes level or dies, leaving the remaining positions
            // untouched.
            if (!(owner.level() instanceof ServerLevel active) || active != level || !owner.isAlive()) {
                return AbilitySessionRegistry.Result.CANCEL;
            }
            int changed = 0;
            while (cursor[0] < positions.size() && changed < CHANGES_PER_TICK) {
                BlockPos position = positions.get(cursor[0]++);
                if (ExplosionTerrainPolicy.destroy(active, position, skill, owner)) changed++;
            }
            // The job completes once every position has been tried, however many were actually
            // removed.
            return cursor[0] >= positions.size()
                    ? AbilitySessionRegistry.Result.COMPLETE : AbilitySessionRegistry.Result.CONTINUE;
        }, () -> {});
    }

    public static boolean inside(Vec3 floor, BlockPos target, double radius, double height) {
        // The block is measured at its horizontal centre and its bottom face.
        return HolyCylinderMath.inside(floor.x, floor.y, floor.z,
                target.getX() + 0.5, target.getY(), target.getZ() + 0.5, radius, height);
    }

    private HolyDisintegrationTerrain() {
    }
}
