/*
 * Freezes entities around an owner for a set number of game ticks. begin opens a session, and tick
 * must then be called each tick: it widens the capture, tints nearby players' screens and pins
 * every captured entity back in place. end or clearAll releases the entities. Two static maps hold
 * the shared state: SESSIONS is keyed by owner UUID, and FROZEN_ENTITIES is keyed by target UUID
 * with one snapshot per target, even when several sessions overlap. A target is released only once
 * no remaining session lists it, and release restores its movement, gravity and AI flags from the
 * snapshot. The owner also carries a transient attack-speed modifier while the session lasts.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.shared.relationship.MisariaAllyHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class LongswordTimeFreeze {

    /**
     * Id of the transient attack-speed modifier; begin adds it and end removes it by this same id.
     */
    private static final ResourceLocation ATTACK_SPEED =
            ResourceLocation.fromNamespaceAndPath("misaria", "longsword_of_light_attack_speed");
    private static final Map<UUID, FreezeSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Holds one snapshot per frozen entity, shared across sessions; computeIfAbsent in
     * captureNearby keeps the first snapshot when a second owner catches the same target.
     */
    private static final Map<UUID, FrozenEntity> FROZEN_ENTITIES = new ConcurrentHashMap<>();

    static void begin(LivingEntity owner, int durationTicks) {
        // Ending first releases the targets of any earlier session by this owner and drops its
        // modifier, so a recast starts from an empty target set. Example: durationTicks 100 at
        // game time 1000 gives until 1100.
        end(owner);
        long until = owner.level().getGameTime() + durationTicks;
        FreezeSession session = new FreezeSession(until, new HashSet<>());
        SESSIONS.put(owner.getUUID(), session);
        captureNearby(owner, session);

        AttributeInstance speed = owner.getAttribute(Attributes.ATTACK_SPEED);
        if (speed != null) {
            speed.addOrUpdateTransientModifier(new AttributeModifier(
                    ATTACK_SPEED, 1020.0D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    static boolean tick(LivingEntity owner) {
        FreezeSession session = SESSIONS.get(owner.getUUID());
        if (session == null) return false;
        // The session expires once getGameTime() reaches until, so with until 1100 tick returns
        // true up to time 1099 and ends the session at 1100; a dead owner ends it early.
        if (!owner.isAlive() || owner.level().getGameTime() >= session.until) {
            end(owner);
            return false;
        }

        // Rescanning every tick adds entities that enter range after the cast; targets already in
        // the set are skipped.
        captureNearby(owner, session);
        applyScreenGrade(owner);
        session.targets.stream()
                .map(FROZEN_ENTITIES::get)
                .filter(Objects::nonNull)
                .forEach(FrozenEntity::hold);
        return true;
    }

    static boolean isActive(LivingEntity owner) {
        FreezeSession session = SESSIONS.get(owner.getUUID());
        // Only reads the clock; an expired session stays in SESSIONS until tick or end removes it.
        return session != null && owner.level().getGameTime() < session.until;
    }

    static void end(LivingEntity owner) {
        // The session is removed before the loop, so the anyMatch below sees only other owners'
        // sessions; a target that another session still lists keeps its snapshot and stays frozen.
        FreezeSession session = SESSIONS.remove(owner.getUUID());
        if (session != null) {
            for (UUID target : session.targets) {
                boolean stillNeeded = SESSIONS.values().stream()
                        .anyMatch(other -> other.targets.contains(target));
                if (!stillNeeded) {
                    FrozenEntity frozen = FROZEN_ENTITIES.remove(target);
                    if (frozen != null) frozen.release();
                }
            }
        }

        // Runs even when no session was found, so the modifier is dropped in either case.
        AttributeInstance speed = owner.getAttribute(Attributes.ATTACK_SPEED);
        if (speed != null) speed.removeModifier(ATTACK_SPEED);
    }

    static void clearAll() {
        // Releases every snapshot regardless of owner, then empties both maps.
        FROZEN_ENTITIES.values().forEach(FrozenEntity::release);
        FROZEN_ENTITIES.clear();
        SESSIONS.clear();
    }

    static boolean isFrozen(Entity entity) {
        return entity != null && FROZEN_ENTITIES.containsKey(entity.getUUID());
    }

    static void holdIfFrozen(Entity entity) {
        FrozenEntity frozen = FROZEN_ENTITIES.get(entity.getUUID());
        if (frozen != null) frozen.hold();
    }

    private static void captureNearby(LivingEntity owner, FreezeSession session) {
        // The box reaches the configured radius past the owner's bounding box, but the filter also
        // keeps only entities within 20 blocks of the owner (squared distance 400), so the smaller
        // of the two limits applies.
        AABB area = owner.getBoundingBox().inflate(MisariaConfig.VALUES.sword.longswordRadius.get());
        for (Entity target : owner.level().getEntities(owner, area,
                candidate -> candidate.isAlive()
                        && candidate.distanceToSqr(owner) <= 20.0D * 20.0D
                        && !isProtected(owner, candidate))) {
            UUID id = target.getUUID();
            // add returns false for a target this session already has, so each target is captured
            // at most once per session.
            if (session.targets.add(id)) {
                FROZEN_ENTITIES.computeIfAbsent(id, ignored -> FrozenEntity.capture(target));
            }
        }
    }

    private static void applyScreenGrade(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        double radius = MisariaConfig.VALUES.sword.longswordRadius.get();
        for (ServerPlayer viewer : level.players()) {
            // Players within the configured radius get a 6-tick tint that is refreshed every tick,
            // so it fades a few ticks after the session ends.
            if (viewer.distanceToSqr(owner) <= radius * radius) {
                viewer.addEffect(new MobEffectInstance(
                        MisariaMobEffects.LONGSWORD_TINT, 6, 0, false, false, false));
            }
        }
    }

    private static boolean isProtected(LivingEntity owner, Entity target) {
        // Living targets are skipped when allied-protected or when FightingGodHooks blocks crowd
        // control, projectiles are skipped when their living owner is protected, and all other
        // entities are frozen.
        if (target instanceof LivingEntity living) {
            return MisariaAllyHelper.isProtected(owner, living)
                    || FightingGodHooks.blocksCrowdControl(living);
        }
        if (target instanceof Projectile projectile
                && projectile.getOwner() instanceof LivingEntity projectileOwner
                && MisariaAllyHelper.isProtected(owner, projectileOwner)) {
            return true;
        }
        return false;
    }

    private LongswordTimeFreeze() {}

    /**
     * until is an absolute game time; targets holds UUIDs that key into FROZEN_ENTITIES.
     */
    private record FreezeSession(long until, Set<UUID> targets) {}

    private static final class FrozenEntity {
        private final Entity entity;
        private final Vec3 position;
        private final Vec3 movement;
        private final float yRot;
        private final float xRot;
        private final boolean noGravity;
        private final boolean noAi;

        private FrozenEntity(Entity entity, Vec3 position, Vec3 movement, float yRot,
                             float xRot, boolean noGravity, boolean noAi) {
            this.entity = entity;
            this.position = position;
            this.movement = movement;
            this.yRot = yRot;
            this.xRot = xRot;
            this.noGravity = noGravity;
            this.noAi = noAi;
        }

        /**
         * Records the entity's state at capture time; noAi is false for any entity that is not a
         * Mob.
         */
        private static FrozenEntity capture(Entity entity) {
            return new FrozenEntity(entity, entity.position(), entity.getDeltaMovement(),
                    entity.getYRot(), entity.getXRot(), entity.isNoGravity(),
                    entity instanceof Mob mob && mob.isNoAi());
        }

        private void hold() {
            // Removed or dead entities are left alone, but they stay in the maps until their
            // session ends.
            if (entity.isRemoved() || !entity.isAlive()) return;
            // Every tick this resets position and rotation to the snapshot and zeroes velocity;
            // hurtMarked is set so the velocity change is sent to clients.
            entity.teleportTo(position.x, position.y, position.z);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.setNoGravity(true);
            entity.hurtMarked = true;
            if (entity instanceof Mob mob) mob.setNoAi(true);
        }

        private void release() {
            if (entity.isRemoved() || !entity.isAlive()) return;
            // Restores the velocity held at capture, so motion resumes as it was when frozen;
            // position is not reset, which leaves the entity where hold last put it.
            entity.setDeltaMovement(movement);
            entity.setNoGravity(noGravity);
            entity.hurtMarked = true;
            if (entity instanceof Mob mob) mob.setNoAi(noAi);
        }
    }
}
