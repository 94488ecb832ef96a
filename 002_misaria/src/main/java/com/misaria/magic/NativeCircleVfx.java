package com.misaria.magic;

import com.misaria.config.MisariaMagicRaceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Thin wrapper over Tensura's real {@link MagicCircle entity}. The entity owns
 * texture, axial rotation, synced size, binding state and its lifetime; this
 * class only selects a skill snapshot and transform.
 */
public final class NativeCircleVfx {
    /**
     * Spawns a temporary ground circle whose centre is the impact point and
     * whose physical footprint is a horizontal disc of {@code diameter}.
     */
    public static UUID floor(ServerLevel level, LivingEntity owner, ManasSkillInstance skill,
            MagicCircleVariant variant, Vec3 center, float diameter, int life) {
        // Snaps the requested point onto the first solid block below it, so the circle rests on
        // the ground rather than floating at the impact height.
        Vec3 anchor = groundAnchor(level, owner, center, diameter);
        // A pitch of -90 lays the circle flat as a horizontal disc. Yaw 0 leaves its spin as the
        // only rotation.
        return spawn(level, owner, skill, variant, anchor, diameter, life, 0f, -90f, false);
    }

    /**
     * Spawns a temporary floor circle at {@code target}'s feet that follows
     * the target's position.
     */
    public static UUID trackingFloor(ServerLevel level, LivingEntity target,
            ManasSkillInstance skill, MagicCircleVariant variant,
            float diameter, int life) {
        // The 0.01 lift matches the offset groundAnchor adds above a surface. No ground ray is
        // cast here because the circle follows the target anyway.
        return spawn(level, target, skill, variant, target.position().add(0, 0.01, 0),
                diameter, life, 0f, -90f, true);
    }

    /**
     * Projects the circle parallel with the caster's view direction.
     */
    public static UUID forward(ServerLevel level, LivingEntity owner, ManasSkillInstance skill,
            MagicCircleVariant variant, float diameter, int life, double distance) {
        Vec3 forward = owner.getLookAngle().normalize();
        Vec3 center = owner.getEyePosition().add(forward.scale(distance));
        // Uses Minecraft's yaw convention. Looking along +z gives 0 degrees, and looking along -x
        // gives atan2(1, 0) = 90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
        // The clamp keeps asin inside [-1, 1] when rounding pushes y past 1. Looking straight up
        // gives pitch -90, which is Minecraft's up direction.
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, forward.y))));
        return spawn(level, owner, skill, variant, center, diameter, life, yaw, pitch, false);
    }

    /** Spawns one ground circle marking the zone boundary around its centre. */
    public static List<UUID> boundary(ServerLevel level, LivingEntity owner, ManasSkillInstance skill,
            MagicCircleVariant variant, Vec3 center, float diameter, int life) {
        List<UUID> circles = new ArrayList<>(1);
        circles.add(floor(level, owner, skill, variant, center, diameter, life));
        // floor returns null for rejected arguments or a failed spawn. The list therefore holds
        // only spawned ids and may be empty.
        circles.removeIf(id -> id == null);
        return circles;
    }


    /**
     * Removes each listed circle that still exists. A null list, or ids whose entity is already
     * gone, are skipped without error.
     */
    public static void discard(ServerLevel level, List<UUID> ids) {
        if (ids == null) return;
        for (UUID id : ids) {
            Entity entity = level.getEntity(id);
            if (entity != null) entity.discard();
        }
    }

    /** True while at least one of the circles is still alive. */
    public static boolean hasLiveCircle(ServerLevel level, List<UUID> ids) {
        // A null or empty list counts as no live circle.
        if (ids == null || ids.isEmpty()) return false;
        for (UUID id : ids) {
            if (level.getEntity(id) instanceof MagicCircle circle && circle.isAlive()) return true;
        }
        return false;
    }

    /** Preserves every visual circle while retargeting and scaling its field. */
    public static void moveAndResize(ServerLevel level, List<UUID> ids, Vec3 centre, float diameter) {
        if (ids == null) return;
        for (UUID id : ids) {
            Entity entity = level.getEntity(id);
            if (entity instanceof MagicCircle circle) {
                // Diameters below 0.25, including zero and negatives, are raised to 0.25 instead
                // of collapsing the circle.
                circle.setSize(Math.max(0.25f, diameter));
                circle.setPos(centre);
                // Flags the entity so the server pushes the moved position to clients.
                circle.hurtMarked = true;
            }
        }
    }

    /** Relocates the circles onto the ground beneath the given centre. */
    public static void moveAndResizeFloor(ServerLevel level, LivingEntity owner, List<UUID> ids,
            Vec3 centre, float diameter) {
        // The new diameter is passed to groundAnchor so the sink depth matches the new size.
        moveAndResize(level, ids, groundAnchor(level, owner, centre, diameter), diameter);
    }

    private static UUID spawn(ServerLevel level, LivingEntity owner, ManasSkillInstance skill,
            MagicCircleVariant variant, Vec3 center, float diameter, int life, float yaw, float pitch,
            boolean follow) {
        // Returns null without spawning anything. Callers must accept a null id.
        if (owner == null || skill == null || diameter <= 0 || life <= 0) return null;

        // Every field is set before addFreshEntity, so the circle enters the level fully
        // configured.
        MagicCircle circle = new MagicCircle(level, owner);
        circle.setVariant(variant);
        circle.setSize(diameter);
        circle.setLife(life);
        circle.setSpinning(true);
        circle.setFollowPosition(follow);
        circle.setPos(center);
        circle.setYRot(yaw);
        circle.setXRot(pitch);
        // Every spawned circle owns an isolated snapshot of the skill.
        circle.setSkill(skill.copy());
        circle.setOwner(owner);
        // If the level refuses the entity, no id is returned and no debug particle is sent.
        if (!level.addFreshEntity(circle)) return null;
        if (MisariaMagicRaceConfig.VALUES.visuals.debugCircleAnchors.get()) {
            // One particle marks the anchor, spread over half the diameter in x and z.
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.02, center.z,
                    1, Math.max(0.02, diameter * 0.5), 0.01, Math.max(0.02, diameter * 0.5), 0.0);
        }
        return circle.getUUID();
    }

    private static Vec3 groundAnchor(ServerLevel level, LivingEntity context, Vec3 requested, float diameter) {
        // Starting one block above lets the ray hit a surface slightly above the requested point.
        Vec3 top = new Vec3(requested.x, requested.y + 1.0, requested.z);
        // The downward search covers at most 64 blocks and never goes below the world's minimum
        // build height.
        Vec3 bottom = new Vec3(requested.x, Math.max(level.getMinBuildHeight(), requested.y - 64.0), requested.z);
        // Fluids are ignored, so over water the circle lands on the solid bed beneath it.
        BlockHitResult hit = level.clip(new ClipContext(top, bottom, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, context));
        // If nothing is hit within range, the requested height is kept.
        double y = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : requested.y;
        // Small effects sit just above the surface; large fields are sunk
        // slightly into it.
        double inset = diameter <= 16f ? 0.0 : Math.min(0.49, (diameter - 16.0) * 0.025);
        // Example: diameter 20 gives an inset of 0.1, so y ends at surface - 0.09. From diameter
        // 35.6 upward the inset is capped at 0.49, which stays under half a block.
        return new Vec3(requested.x, y + 0.01 - inset, requested.z);
    }

    private NativeCircleVfx() {}
}
