/*
 * Runs an explosion skill in two phases. While charging, `castingTick` keeps a floor circle at the
 * target and a forward circle at the caster, and stores their entity UUIDs and a locked target in
 * the skill instance's tag. `begin` moves those circles into an `ExplosionSession` and registers
 * it under the caster's UUID. It also starts a timed task that calls `tick` each game tick. `tick`
 * plays timeline effects, spawns a visual-only `MagicExplosion` shortly before impact, resolves
 * damage once at the impact tick and spreads terrain destruction under a budget until the mode's
 * end tick ends the session. Ending a session runs `cleanupSession`, which discards any circles it
 * still holds.
 */
package com.misaria.feature.konosuba.runtime;

import com.misaria.feature.konosuba.ExplosionGeometry;
import com.misaria.feature.konosuba.ExplosionMode;
import com.misaria.feature.konosuba.ExplosionTerrainPlan;
import com.misaria.feature.konosuba.skill.WizardSkill;
import com.misaria.feature.konosuba.terrain.ExplosionTerrainPolicy;
import com.misaria.feature.mushoku.magic.NativeCircleVfx;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.shared.ability.AbilitySessionRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.field.MagicExplosion;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ExplosionRuntime {
    /**
     * Tag keys for the entity UUIDs of the two charge-phase circles. They live on the skill
     * instance so that later `castingTick` calls and `begin` can find the same entities.
     */
    private static final String CAST_CIRCLE = "konosuba_explosion_cast_circle";
    private static final String CASTER_CIRCLE = "konosuba_explosion_caster_circle";
    /**
     * The locked target coordinates and the mode ordinal they were locked for. A lock only counts
     * while `LOCK_MODE` matches the mode being asked about.
     */
    private static final String LOCK_X = "konosuba_explosion_lock_x";
    private static final String LOCK_Y = "konosuba_explosion_lock_y";
    private static final String LOCK_Z = "konosuba_explosion_lock_z";
    private static final String LOCK_MODE = "konosuba_explosion_lock_mode";
    /**
     * Added to charge-phase circle lifetimes, together with the skill's max held time and 30 extra
     * ticks, so a circle made while charging can outlast the session that adopts it.
     */
    private static final int MAX_END_TICK = ExplosionMode.CRIMSON_OVERDRIVE.endTick();
    /**
     * Timed per-caster task that drives `tick`. `cancel` stops it by caster UUID.
     */
    private static final AbilitySessionRegistry.TimedChannel TICKS = AbilitySessionRegistry.timedChannel(ResourceLocation.fromNamespaceAndPath("misaria", "konosuba/explosion_timeline"));
    /**
     * Active sessions keyed by caster UUID. Ending one, for any reason, calls `cleanupSession`.
     */
    private static final AbilitySessionRegistry.ManagedChannel<ExplosionSession> SESSIONS = AbilitySessionRegistry.managedChannel(ResourceLocation.fromNamespaceAndPath("misaria", "konosuba/explosion"), ExplosionRuntime::cleanupSession);

    /**
     * Called on each charging tick, with `usedTick` ticks held out of a full charge of `charge`.
     * Each circle is created when its tag key is absent and moved on later ticks. It does nothing
     * on the client.
     */
    public static void castingTick(ManasSkillInstance instance, LivingEntity caster, int usedTick, int charge, double cost, ExplosionMode mode, double radius) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 target = castingTarget(instance, caster, mode);
        // Example: `usedTick` 30 with `charge` 60 gives 0.5, and past full charge the value stays
        // at 1. `Math.max(1, charge)` avoids dividing by zero when `charge` is 0.
        float progress = Math.min(1.0F, (float) usedTick / Math.max(1, charge));
        float magnitude = (float) Math.clamp(cost, 0.0, 1.0);
        // `cost` is clamped to 0..1 as the magnitude. The floor circle size is the diameter, at
        // least 1, so radius 4 gives 8.
        float size = (float) Math.max(1.0, radius * 2.0);
        // Only `CRIMSON_OVERDRIVE` scales the forward circle: magnitude 0.5 gives 1.75, while
        // other modes keep 1.35.
        float forwardSize = mode == ExplosionMode.CRIMSON_OVERDRIVE ? 1.65F + magnitude * 0.2F : 1.35F;
        if (!instance.getOrCreateTag().hasUUID(CAST_CIRCLE)) {
            UUID id = NativeCircleVfx.floor(level, caster, instance, MagicCircleVariant.EXPLOSION, target, size, instance.getSkill().getMaxHeldTime(instance, caster) + MAX_END_TICK + 30);
            // A null UUID stores nothing, so creation is retried on the next charging tick.
            if (id != null) {
                instance.getOrCreateTag().putUUID(CAST_CIRCLE, id);
            }
        } else {
            NativeCircleVfx.moveAndResizeFloor(level, caster, List.of(instance.getOrCreateTag().getUUID(CAST_CIRCLE)), target, size);
        }
        if (!instance.getOrCreateTag().hasUUID(CASTER_CIRCLE)) {
            UUID id = NativeCircleVfx.forward(level, caster, instance, MagicCircleVariant.EXPLOSION, forwardSize, instance.getSkill().getMaxHeldTime(instance, caster) + MAX_END_TICK + 30, 1.15);
            if (id != null) {
                instance.getOrCreateTag().putUUID(CASTER_CIRCLE, id);
            }
        } else {
            NativeCircleVfx.moveForward(level, caster, instance.getOrCreateTag().getUUID(CASTER_CIRCLE), forwardSize, 1.15);
        }
        // `CRIMSON_OVERDRIVE` anchors the chant effects to a floor point derived from the target;
        // other modes use the target itself.
        Vec3 vfxTarget = mode == ExplosionMode.CRIMSON_OVERDRIVE
                ? NativeCircleVfx.floorAnchor(level, caster, target) : target;
        if (usedTick % 2 == 0) {
            ExplosionVfx.chant(level, caster, vfxTarget, mode, progress, magnitude, usedTick, radius, KonosubaConfig.VALUES.wizard.vfxDensity.get());
        }
        // Java's `%` keeps the sign, so this fires whenever `usedTick` is congruent to `charge`
        // mod 20, not only after full charge. With `charge` 50 it fires at 10, 30, 50, 70 and so
        // on. A zero cost stays silent.
        if (magnitude > 0.0F && (usedTick - charge) % 20 == 0) {
            level.playSound(null, caster.blockPosition(), TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, 0.45F + magnitude * 0.35F, 0.7F + magnitude * 0.7F);
        }
        instance.markDirty();
    }

    /**
     * Discards both charge circles through `discardOwned`, then removes their keys and the target
     * lock. Keys that `begin` already took are absent, so circles owned by a running session are
     * left alone.
     */
    public static void clearCasting(ManasSkillInstance instance, LivingEntity caster) {
        for (String key : new String[]{CAST_CIRCLE, CASTER_CIRCLE}) {
            if (instance.getOrCreateTag().hasUUID(key)) {
                NativeCircleVfx.discardOwned(caster, instance.getOrCreateTag().getUUID(key));
            }
        }
        instance.getOrCreateTag().remove(CAST_CIRCLE);
        instance.getOrCreateTag().remove(CASTER_CIRCLE);
        clearTargetLock(instance);
        instance.markDirty();
    }

    /**
     * Gives the point to detonate at and drops the lock. `FOCUSED` re-aims at release, while other
     * modes reuse the point locked for the same mode during charging and fall back to the current
     * aim.
     */
    public static Vec3 consumeTarget(ManasSkillInstance instance, LivingEntity caster, ExplosionMode mode) {
        Vec3 target = mode == ExplosionMode.FOCUSED ? WizardSkill.aimPoint(caster) : lockedTarget(instance, caster, mode);
        clearTargetLock(instance);
        instance.markDirty();
        return target;
    }

    /**
     * The first call for a non-`FOCUSED` mode locks the current aim point, and later calls return
     * it, so the floor circle stays put while the caster looks around. A lock stored for another
     * mode is overwritten.
     */
    private static Vec3 castingTarget(ManasSkillInstance instance, LivingEntity caster, ExplosionMode mode) {
        if (mode == ExplosionMode.FOCUSED) {
            return WizardSkill.aimPoint(caster);
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Only `LOCK_X` is checked for presence, because all four lock keys are written here and
        // removed together in `clearTargetLock`.
        if (tag.contains(LOCK_X) && tag.getInt(LOCK_MODE) == mode.ordinalValue()) {
            return new Vec3(tag.getDouble(LOCK_X), tag.getDouble(LOCK_Y), tag.getDouble(LOCK_Z));
        }
        Vec3 target = WizardSkill.aimPoint(caster);
        tag.putDouble(LOCK_X, target.x);
        tag.putDouble(LOCK_Y, target.y);
        tag.putDouble(LOCK_Z, target.z);
        tag.putInt(LOCK_MODE, mode.ordinalValue());
        instance.markDirty();
        return target;
    }

    private static Vec3 lockedTarget(ManasSkillInstance instance, LivingEntity caster, ExplosionMode mode) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains(LOCK_X) && tag.getInt(LOCK_MODE) == mode.ordinalValue()
                ? new Vec3(tag.getDouble(LOCK_X), tag.getDouble(LOCK_Y), tag.getDouble(LOCK_Z)) : WizardSkill.aimPoint(caster);
    }

    private static void clearTargetLock(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(LOCK_X);
        tag.remove(LOCK_Y);
        tag.remove(LOCK_Z);
        tag.remove(LOCK_MODE);
    }

    /**
     * Starts the detonation at `center` on the server. A negative `terrainBudget` is treated as 0,
     * and the session's deadline is now plus the mode's end tick.
     */
    public static void begin(ManasSkillInstance instance, LivingEntity caster, Vec3 center, double radius, double damage, boolean ultimate, boolean concentrated, int terrainBudget, int selectedMode) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        long nonce = ThreadLocalRandom.current().nextLong();
        ExplosionMode mode = ExplosionMode.from(selectedMode, ultimate);
        ExplosionSession session = new ExplosionSession(
                new AbilitySessionRegistry.SessionMetadata(caster.getUUID(), instance.getSkillId(), selectedMode, nonce, AbilitySessionRegistry.ActivationType.CHANT_RELEASE, now, now + mode.endTick()),
                instance,
                caster,
                level.dimension(),
                center,
                radius,
                damage,
                ultimate,
                concentrated,
                mode,
                Math.max(0, terrainBudget),
                caster.getRandom().nextLong());
        session.terrainPlan = new ExplosionTerrainPlan(mode, radius, session.terrainBudget);
        float size = (float) Math.max(1.0, radius * 2.0);
        // The floor circle from charging is moved and resized onto `center`; without one, a new
        // circle is made that lasts `endTick + 10`. Removing the tag keys hands the circles to the
        // session, so `clearCasting` no longer touches them and `cleanupSession` discards them
        // instead.
        if (instance.getOrCreateTag().hasUUID(CAST_CIRCLE)) {
            session.impactCircle = instance.getOrCreateTag().getUUID(CAST_CIRCLE);
            NativeCircleVfx.moveAndResizeFloor(level, caster, List.of(session.impactCircle), center, size);
            instance.getOrCreateTag().remove(CAST_CIRCLE);
        } else {
            session.impactCircle = NativeCircleVfx.floor(level, caster, instance, MagicCircleVariant.EXPLOSION, center, size, mode.endTick() + 10);
        }
        if (instance.getOrCreateTag().hasUUID(CASTER_CIRCLE)) {
            session.casterCircle = instance.getOrCreateTag().getUUID(CASTER_CIRCLE);
            instance.getOrCreateTag().remove(CASTER_CIRCLE);
        }
        // The session is registered before the task starts, so the task's calls to `tick` can find
        // it by caster UUID.
        SESSIONS.start(session);
        // Each callback first cancels if the owner died, was removed or left the session's
        // dimension. Otherwise it advances, and reports `COMPLETE` once the registry no longer
        // holds this exact session object, for example after `tick` ended it.
        TICKS.start(caster, (owner, time) -> {
            if (!owner.isAlive() || owner.isRemoved() || !owner.level().dimension().equals(session.dimension)) {
                SESSIONS.end(owner.getUUID(), AbilitySessionRegistry.CleanupReason.INVALIDATED);
                return AbilitySessionRegistry.Result.CANCEL;
            }
            tick(instance, owner, (WizardSkill) instance.getSkill());
            return SESSIONS.get(owner.getUUID()) == session ? AbilitySessionRegistry.Result.CONTINUE : AbilitySessionRegistry.Result.COMPLETE;
        }, () -> {
            // Ends the session as `INTERRUPTED` only while it is still this one, so a newer
            // session for the same caster is not ended.
            if (SESSIONS.get(caster.getUUID()) == session) {
                SESSIONS.end(caster.getUUID(), AbilitySessionRegistry.CleanupReason.INTERRUPTED);
            }
        });
        // An ultimate cast plays louder and at a lower pitch.
        level.playSound(null, center.x, center.y, center.z, TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, ultimate ? 2.5F : 1.8F, ultimate ? 0.55F : 0.72F);
    }

    /**
     * Advances a caster's session by one step. It returns early if there is no session or the
     * session belongs to another skill instance.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity caster, WizardSkill skill) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        ExplosionSession session = SESSIONS.get(caster.getUUID());
        if (session == null || session.instance != instance) {
            return;
        }
        // Runs at most once per game tick.
        long gameTime = level.getGameTime();
        // `tick` is public and also driven by the timed task, so this guard keeps two calls in one
        // game tick from advancing twice.
        if (session.lastTick == gameTime) {
            return;
        }
        session.lastTick = gameTime;
        if (!level.dimension().equals(session.dimension)) {
            SESSIONS.end(caster.getUUID(), AbilitySessionRegistry.CleanupReason.INVALIDATED);
            return;
        }
        // Age counts from `startedAt`, which `begin` set to the game time at launch, and is
        // clamped at 0.
        int age = (int) Math.max(0L, level.getGameTime() - session.metadata.startedAt());
        Vec3 center = session.center;
        double radius = session.radius;
        boolean ultimate = session.ultimate;
        ExplosionVfx.timeline(level, session.mode, center, radius, age, session.mode.impactTick(), session.mode.endTick(), KonosubaConfig.VALUES.wizard.vfxDensity.get());
        // Example: `impactTick` 20 spawns the visual at age 16. Any `impactTick` below 4 spawns it
        // at age 0.
        int nativeVisualTick = Math.max(0, session.mode.impactTick() - 4);
        if (age >= nativeVisualTick && !session.nativeVisualSpawned) {
            session.nativeVisualSpawned = true;
            spawnNativeExplosionVisual(level, caster, instance, center, radius, session.mode);
        }
        // The `impacted` flag makes damage resolve exactly once. The circles are discarded and
        // their UUIDs nulled first, so `cleanupSession` does not look them up again.
        if (age >= session.mode.impactTick() && !session.impacted) {
            session.impacted = true;
            if (session.casterCircle != null) {
                NativeCircleVfx.discard(level, List.of(session.casterCircle));
            }
            session.casterCircle = null;
            if (session.impactCircle != null) {
                NativeCircleVfx.discard(level, List.of(session.impactCircle));
            }
            session.impactCircle = null;
            skill.resolveExplosionImpact(instance, caster, center, radius, session.damage, session.concentrated, session.metadata.mode());
            ExplosionVfx.impactSound(level, center, radius, session.mode);
        }
        // Terrain is worked on each tick from the impact tick up to, but not including, the end
        // tick.
        if (age >= session.mode.impactTick() && age < session.mode.endTick()) {
            processTerrain(level, center, radius, session);
        }
        // Once the session ends, the timed callback sees a different session in the registry and
        // returns `COMPLETE`.
        if (age >= session.mode.endTick()) {
            SESSIONS.end(caster.getUUID(), AbilitySessionRegistry.CleanupReason.COMPLETED);
        }
    }

    /**
     * Clears the charge-phase state in all cases. If a session for this same instance is running,
     * it is ended as `INTERRUPTED` and its timed task is stopped.
     */
    public static void cancel(ManasSkillInstance instance, LivingEntity caster) {
        clearCasting(instance, caster);
        ExplosionSession session = SESSIONS.get(caster.getUUID());
        if (session != null && session.instance == instance) {
            SESSIONS.end(caster.getUUID(), AbilitySessionRegistry.CleanupReason.INTERRUPTED);
            TICKS.cancel(caster.getUUID());
        }
    }

    public static boolean active(LivingEntity caster) {
        return SESSIONS.active(caster.getUUID());
    }

    /**
     * Pulls offsets from the session's terrain plan and asks `ExplosionTerrainPolicy` to destroy
     * each one. Only successful destroys count against the budget. Once the budget is used up,
     * later ticks return immediately.
     */
    private static void processTerrain(ServerLevel level, Vec3 center, double radius, ExplosionSession session) {
        int budget = session.terrainBudget;
        int modified = session.terrainModified;
        if (modified >= budget) {
            return;
        }
        int modifications = Math.min(KonosubaConfig.VALUES.wizard.terrainChangesPerTick.get(), budget - modified);
        BlockPos origin = BlockPos.containing(center);
        int checks = 0;
        int changes = 0;
        // Checks are capped at 12 per wanted change and by the config. For example, remaining
        // budget 5 with changes-per-tick 8 gives 5 modifications, and with checks-per-tick 200
        // that gives `min(200, 60)` = 60 checks.
        int maxChecks = Math.min(KonosubaConfig.VALUES.wizard.terrainChecksPerTick.get(), Math.max(modifications, modifications * 12));
        while (checks < maxChecks && changes < modifications && !session.terrainPlan.complete()) {
            checks++;
            ExplosionGeometry.Offset offset = session.terrainPlan.next();
            // A null offset ends this tick's pass early even if checks remain.
            if (offset == null) {
                break;
            }
            BlockPos position = origin.offset(offset.x(), offset.y(), offset.z());
            if (ExplosionTerrainPolicy.destroy(level, position, session.instance, session.caster)) {
                changes++;
            }
        }
        session.terrainAttempts += checks;
        session.terrainModified = modified + changes;
    }

    /**
     * The entity is visual only, with zero damage and limited griefing, so damage stays with
     * `resolveExplosionImpact` and block changes stay with `processTerrain`.
     */
    private static void spawnNativeExplosionVisual(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, Vec3 center, double radius, ExplosionMode mode) {
        MagicExplosion visual = new MagicExplosion(level, caster);
        visual.setVisualOnly(true);
        visual.setLimitedGriefing(true);
        visual.setDamage(0.0F);
        visual.setSecondaryDamage(0.0F);
        visual.setSkill(caster, instance, (WizardSkill) instance.getSkill(), mode.ordinalValue());
        visual.setSize((float) Math.max(2.0, radius));
        visual.setVisualSize((float) Math.max(2.0, radius));
        // Size is at least 2, and life spans the gap from impact to end but is at least 24 ticks:
        // `endTick` 60 and `impactTick` 20 give 40.
        visual.setLife(Math.max(24, mode.endTick() - mode.impactTick()));
        visual.setPos(center.add(0.0, 0.2, 0.0));
        level.addFreshEntity(visual);
    }

    /**
     * Looks circles up in the session's dimension rather than the caster's current one, so they
     * are found even after the caster changed dimension. It does nothing without a server or that
     * level, and it ignores the reason.
     */
    private static void cleanupSession(ExplosionSession session, AbilitySessionRegistry.CleanupReason reason) {
        if (session.caster.getServer() != null) {
            ServerLevel level = session.caster.getServer().getLevel(session.dimension);
            if (level != null) {
                for (UUID id : new UUID[]{session.impactCircle, session.casterCircle}) {
                    if (id != null && level.getEntity(id) != null) {
                        level.getEntity(id).discard();
                    }
                }
            }
        }
    }

    private ExplosionRuntime() {
    }

    /**
     * Per-cast state: parameters fixed at `begin`, plus the plan, circle UUIDs, flags and counters
     * that `tick` advances.
     */
    private static final class ExplosionSession implements AbilitySessionRegistry.ManagedSession {
        private final AbilitySessionRegistry.SessionMetadata metadata;
        private final ManasSkillInstance instance;
        private final LivingEntity caster;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final double radius;
        private final double damage;
        private final boolean ultimate;
        private final boolean concentrated;
        private final ExplosionMode mode;
        private final int terrainBudget;
        private final long seed;
        /**
         * Not final, because `begin` assigns it right after construction using the clamped budget.
         */
        private ExplosionTerrainPlan terrainPlan;
        private UUID impactCircle;
        private UUID casterCircle;
        private boolean nativeVisualSpawned;
        private boolean impacted;
        private int terrainAttempts;
        private int terrainModified;
        /**
         * `Long.MIN_VALUE` never equals a real game time, so the first `tick` always proceeds.
         */
        private long lastTick = Long.MIN_VALUE;

        private ExplosionSession(AbilitySessionRegistry.SessionMetadata metadata, ManasSkillInstance instance, LivingEntity caster, ResourceKey<Level> dimension, Vec3 center, double radius, double damage, boolean ultimate, boolean concentrated, ExplosionMode mode, int terrainBudget, long seed) {
            this.metadata = metadata;
            this.instance = instance;
            this.caster = caster;
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.damage = damage;
            this.ultimate = ultimate;
            this.concentrated = concentrated;
            this.mode = mode;
            this.terrainBudget = terrainBudget;
            this.seed = seed;
        }

        @Override
        public AbilitySessionRegistry.SessionMetadata metadata() {
            return metadata;
        }
    }
}
