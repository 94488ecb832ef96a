/*
 * Spawns magic circle entities as visual effects and manages them afterwards. A circle is either
 * laid flat on the ground below a point or stood upright in front of a caster's eyes. Every spawn
 * goes through one private helper, which sets the variant, size, life, spin, orientation, a copy
 * of the skill instance and the owner. That helper returns the entity's UUID, or null when the
 * inputs are invalid or the level rejects the entity. Callers keep those UUIDs and pass them back
 * to move, resize, test or discard the circles by looking them up in a level. Ground placement
 * uses a downward ray cast, which also sinks very large circles slightly.
 */
package com.misaria.feature.mushoku.magic;

import com.misaria.platform.config.MisariaMagicRaceConfig;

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

public final class NativeCircleVfx {
    private NativeCircleVfx() {
    }

    /**
     * Lays a horizontal circle (pitch -90) on the ground below center; follow is off, so it stays
     * where it was placed.
     */
    public static UUID floor(ServerLevel level, LivingEntity caster, ManasSkillInstance source, MagicCircleVariant circle, Vec3 center, float diameter, int lifeTicks) {
        return spawn(level, caster, source, circle, groundAnchor(level, caster, center, diameter), diameter, lifeTicks, 0.0F, -90.0F, false);
    }

    /**
     * Anchors under the target's current position with follow on, so the circle moves with the
     * target using the offset that spawn records.
     */
    public static UUID trackingFloor(ServerLevel level, LivingEntity target, ManasSkillInstance source, MagicCircleVariant circle, float diameter, int lifeTicks) {
        return spawn(level, target, source, circle, groundAnchor(level, target, target.position(), diameter), diameter, lifeTicks, 0.0F, -90.0F, true);
    }

    public static UUID forward(ServerLevel level, LivingEntity caster, ManasSkillInstance source, MagicCircleVariant circle, float diameter, int lifeTicks, double distance) {
        Vec3 normal = caster.getLookAngle().normalize();
        Vec3 position = caster.getEyePosition().add(normal.scale(distance));
        // Orient the circle so it faces along the caster's view direction
        float yaw = (float) Math.toDegrees(Math.atan2(-normal.x, normal.z));
        // normal.y is clamped to [-1, 1] so that rounding cannot push asin to NaN. Looking
        // straight up (y = 1) gives pitch -90, and looking level gives 0.
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, normal.y))));
        UUID entityId = spawn(level, caster, source, circle, position, diameter, lifeTicks, yaw, pitch, false);
        // After spawning, the circle is switched to follow the view at the given look distance
        // with no cast offset. A null id, or an id that no longer resolves, skips this, and the id
        // is returned unchanged.
        if (entityId != null && level.getEntity(entityId) instanceof MagicCircle magicCircle) {
            magicCircle.setFollowViewDistance(0.0F);
            magicCircle.setFollowPosition(true);
            magicCircle.setLookDistance((float) distance);
            magicCircle.setCastOffset(Vec3.ZERO);
        }
        return entityId;
    }

    /**
     * Re-places an existing forward circle with the same position and angle math as forward. It
     * does nothing if any argument is null or the id is not a MagicCircle in this level.
     */
    public static void moveForward(ServerLevel level, LivingEntity caster, UUID entityId, float diameter, double distance) {
        if (level != null && caster != null && entityId != null && level.getEntity(entityId) instanceof MagicCircle magicCircle) {
            Vec3 normal = caster.getLookAngle().normalize();
            Vec3 position = caster.getEyePosition().add(normal.scale(distance));
            magicCircle.setSize(Math.max(0.25F, diameter));
            magicCircle.setFollowViewDistance(0.0F);
            magicCircle.setFollowPosition(true);
            magicCircle.setLookDistance((float) distance);
            magicCircle.setCastOffset(Vec3.ZERO);
            magicCircle.setPos(position);
            magicCircle.setYRot((float) Math.toDegrees(Math.atan2(-normal.x, normal.z)));
            magicCircle.setXRot((float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, normal.y)))));
            // Marks the entity so its new position and rotation are sent to clients.
            magicCircle.hurtMarked = true;
        }
    }

    /**
     * The result holds at most one id, and a failed spawn gives an empty mutable list rather than
     * a null entry.
     */
    public static List<UUID> boundary(ServerLevel level, LivingEntity caster, ManasSkillInstance source, MagicCircleVariant circle, Vec3 center, float diameter, int lifeTicks) {
        List<UUID> ids = new ArrayList<>(1);
        ids.add(floor(level, caster, source, circle, center, diameter, lifeTicks));
        ids.removeIf(id -> id == null);
        return ids;
    }

    /**
     * A null list is a no-op, and ids that no longer resolve in this level are skipped.
     */
    public static void discard(ServerLevel level, List<UUID> ids) {
        if (ids == null) return;
        for (UUID id : ids) {
            Entity entity = level.getEntity(id);
            if (entity != null) entity.discard();
        }
    }

    /**
     * Searches every level of the owner's server, because the circle may not be in the owner's
     * current level. It stops at the first MagicCircle match, and an entity of another type with
     * that id is left alone.
     */
    public static void discardOwned(LivingEntity owner, UUID entityId) {
        if (owner == null || entityId == null || owner.getServer() == null) return;
        for (ServerLevel level : owner.getServer().getAllLevels()) {
            if (level.getEntity(entityId) instanceof MagicCircle circle) {
                circle.discard();
                return;
            }
        }
    }

    /**
     * Null or empty lists give false; otherwise this is true as soon as one id resolves to a
     * living MagicCircle in this level.
     */
    public static boolean hasLiveCircle(ServerLevel level, List<UUID> ids) {
        if (ids == null || ids.isEmpty()) return false;
        for (UUID id : ids) {
            if (level.getEntity(id) instanceof MagicCircle circle && circle.isAlive()) return true;
        }
        return false;
    }

    /**
     * Unlike spawn, which rejects a diameter of zero or less, this clamps the size to at least
     * 0.25. Rotation is left untouched.
     */
    public static void moveAndResize(ServerLevel level, List<UUID> ids, Vec3 center, float diameter) {
        if (ids == null) return;
        for (UUID id : ids) {
            if (level.getEntity(id) instanceof MagicCircle circle) {
                circle.setSize(Math.max(0.25F, diameter));
                circle.setPos(center);
                circle.hurtMarked = true;
            }
        }
    }

    /**
     * Re-anchors center to the ground first, so the circle moves the same way floor placed it.
     */
    public static void moveAndResizeFloor(ServerLevel level, LivingEntity caster, List<UUID> ids, Vec3 center, float diameter) {
        moveAndResize(level, ids, groundAnchor(level, caster, center, diameter), diameter);
    }

    /**
     * A diameter of 1 keeps the large-circle inset at zero, giving just the floor height plus
     * 0.01.
     */
    public static Vec3 floorAnchor(ServerLevel level, LivingEntity caster, Vec3 position) {
        return groundAnchor(level, caster, position, 1.0F);
    }

    private static UUID spawn(ServerLevel level, LivingEntity caster, ManasSkillInstance source, MagicCircleVariant circle,
            Vec3 position, float diameter, int lifeTicks, float yaw, float pitch, boolean follow) {
        // Invalid input returns null without creating an entity.
        if (caster == null || source == null || diameter <= 0.0F || lifeTicks <= 0) return null;
        MagicCircle magicCircle = new MagicCircle(level, caster);
        magicCircle.setVariant(circle);
        magicCircle.setSize(diameter);
        magicCircle.setLife(lifeTicks);
        magicCircle.setSpinning(true);
        magicCircle.setFollowPosition(follow);
        // For trackingFloor the offset is the ground anchor minus the target position; a target
        // standing on a floor at y 64.0 gives (0, 0.01, 0).
        if (follow) {
            magicCircle.setFollowViewDistance(-1.0F);
            magicCircle.setCastOffset(position.subtract(caster.position()));
        }
        magicCircle.setPos(position);
        magicCircle.setYRot(yaw);
        magicCircle.setXRot(pitch);
        magicCircle.setSkill(source.copy());
        magicCircle.setOwner(caster);
        // If the level rejects the entity, the result is null and no debug marker is sent.
        if (!level.addFreshEntity(magicCircle)) return null;
        // Optional debug marker spread over half the diameter at the anchor, so anchor placement
        // can be checked in-world.
        if (MisariaMagicRaceConfig.VALUES.visuals.debugCircleAnchors.get()) {
            level.sendParticles(ParticleTypes.END_ROD, position.x, position.y + 0.02, position.z, 1, Math.max(0.02, diameter * 0.5), 0.01, Math.max(0.02, diameter * 0.5), 0.0);
        }
        return magicCircle.getUUID();
    }

    private static Vec3 groundAnchor(ServerLevel level, LivingEntity caster, Vec3 floorHint, float diameter) {
        // Ray-cast down up to 64 blocks to find the floor below the hint
        Vec3 top = new Vec3(floorHint.x, floorHint.y + 1.0, floorHint.z);
        // The bottom of the ray is clamped to the minimum build height so the cast never goes
        // below the world.
        Vec3 bottom = new Vec3(floorHint.x, Math.max(level.getMinBuildHeight(), floorHint.y - 64.0), floorHint.z);
        BlockHitResult hit = level.clip(new ClipContext(top, bottom, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // If the ray hits no block, the hint's own height is used.
        double y = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : floorHint.y;
        // Circles wider than 16 blocks are sunk slightly into the ground
        double inset = diameter <= 16.0F ? 0.0 : Math.min(0.49, (diameter - 16.0) * 0.025);
        // The 0.01 lift keeps the circle just above the hit surface.
        return new Vec3(floorHint.x, y + 0.01 - inset, floorHint.z);
    }
}
