/*
 * Extends the fencer skill with three extra modes: a timed freeze run through LongswordTimeFreeze,
 * a timed God-Slaying Edge buff, and Spatial Cleave, a severance cut that advances along the
 * caster's look line over several ticks. Key presses for modes 2 to 4 reach their activation
 * methods only on the server and off cooldown, and each activation checks energy before doing
 * anything; lower modes go to the parent. Damage the user deals passes through onDamageEntity.
 * There it is scaled for frozen targets and the buff, seals are applied, and physical hits that
 * are not already severance are re-issued as a severance hit tagged with an internal mode. Each
 * cleave is a session keyed by the owner's UUID. Both fastTick and a timed channel callback drive
 * tickSpatialCleave, which sweeps entities and blocks and sends cut visuals to perceiving players,
 * and the session's cleanup stops those visuals.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.terrain.TerrainProtection;
import com.misaria.shared.vfx.network.SwordCutNetwork;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SwordGodGalFarionSkill extends FencerSkill {
    /**
     * Mode numbers 2 to 4 belong to this class; modes below 2 are handled by the parent skill.
     */
    private static final int LONGSWORD_OF_LIGHT_MODE = 2;
    private static final int GOD_SLAYING_EDGE_MODE = 3;
    private static final int SPATIAL_CLEAVE_MODE = 4;

    /**
     * Wind-up in ticks: a cleave waits this long after its start before it moves or hits anything.
     */
    private static final int CLEAVE_RELEASE_TICK = 4;
    /**
     * Timed channel whose per-tick callback keeps a cast cleave advancing, alongside the call in
     * fastTick.
     */
    private static final AbilitySessionRegistry.TimedChannel CLEAVE_TICKS =
            AbilitySessionRegistry.timedChannel(ResourceLocation.fromNamespaceAndPath("misaria", "sword/spatial_cleave_timeline"));
    /**
     * Tags the follow-up severance hit that onDamageEntity issues. It lies outside the skill's
     * real modes, so seeing it on a source means the hit was already converted.
     */
    private static final int INTERNAL_ABSOLUTE_SEVERANCE_MODE = 98;
    /**
     * Key in the skill instance tag holding the game tick until which God-Slaying Edge stays
     * active.
     */
    private static final String GOD_SLAYING_UNTIL = "sword_god_god_slaying_until";
    /**
     * Key in the target's persistent data holding the game tick until which isGodSlayingSuppressed
     * reports true.
     */
    private static final String GOD_SLAYING_SUPPRESSED_UNTIL = "misaria_god_slaying_suppressed_until";

    /**
     * One managed cleave session per owner UUID; ending a session runs cleanupSpatialCleave,
     * registered here as the channel's cleanup callback.
     */
    private static final AbilitySessionRegistry.ManagedChannel<SpatialCleaveState> ACTIVE_CLEAVES =
            AbilitySessionRegistry.managedChannel(ResourceLocation.fromNamespaceAndPath("misaria", "sword/spatial_cleave"),
                    SwordGodGalFarionSkill::cleanupSpatialCleave);

    // Set while the follow-up severance hit is applied, so that hit is not processed again.
    private static final ThreadLocal<Boolean> APPLYING_ABSOLUTE_SEVERANCE = ThreadLocal.withInitial(() -> false);

    public SwordGodGalFarionSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/sword_god_gal_farion.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Five modes in total, numbered 0 to 4, so the three added modes follow the parent's two.
        return LONGSWORD_OF_LIGHT_MODE + 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case LONGSWORD_OF_LIGHT_MODE -> "sword_god_gal_farion.longsword_of_light";
            case GOD_SLAYING_EDGE_MODE -> "sword_god_gal_farion.god_slaying_edge";
            case SPATIAL_CLEAVE_MODE -> "sword_god_gal_farion.spatial_cleave";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case LONGSWORD_OF_LIGHT_MODE -> MisariaConfig.auraCost(MisariaConfig.VALUES.sword.longswordAuraCost.get(), instance.getSkillId());
            case GOD_SLAYING_EDGE_MODE -> MisariaConfig.auraCost(MisariaConfig.VALUES.sword.godSlayingAuraCost.get(), instance.getSkillId());
            case SPATIAL_CLEAVE_MODE -> MisariaConfig.auraCost(MisariaConfig.VALUES.sword.spatialCleaveAuraCost.get(), instance.getSkillId());
            default -> super.getAuraCost(entity, instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        // Modes 0 and 1 are passed through unchanged, including to client-side calls, because the
        // parent handles its own checks.
        if (activeMode < LONGSWORD_OF_LIGHT_MODE) {
            super.onPressed(instance, entity, keyNumber, activeMode);
            return;
        }
        // Added modes act only on the server, and the cooldown is checked per mode so each has its
        // own timer.
        if (entity.level().isClientSide || instance.onCoolDown(activeMode)) {
            return;
        }
        switch (activeMode) {
            case LONGSWORD_OF_LIGHT_MODE -> activateLongswordOfLight(instance, entity);
            case GOD_SLAYING_EDGE_MODE -> activateGodSlayingEdge(instance, entity);
            case SPATIAL_CLEAVE_MODE -> spatialCleave(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public void fastTick(ManasSkillInstance instance, LivingEntity entity) {
        super.fastTick(instance, entity);
        // Advances a running cleave; tickSpatialCleave ignores a second call within the same game
        // tick, so this and the timed channel never double-step it.
        tickSpatialCleave(instance, entity);
        // Particles every fifth game tick, and only when LongswordTimeFreeze.tick returns true.
        if (LongswordTimeFreeze.tick(entity) && entity.level().getGameTime() % 5L == 0L) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 0.6, 10);
        }
        if (isGodSlayingEdgeActive(instance, entity) && entity.level().getGameTime() % 5L == 0L) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.ENCHANTED_HIT, 0.75, 12);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Ends any cleave as INVALIDATED, which lets the session cleanup stop its visuals, then
        // ends the time freeze before the parent clears its own state.
        ACTIVE_CLEAVES.end(entity.getUUID(), AbilitySessionRegistry.CleanupReason.INVALIDATED);
        LongswordTimeFreeze.end(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void clearRuntimeState(ManasSkillInstance instance, LivingEntity entity) {
        ACTIVE_CLEAVES.end(entity.getUUID(), AbilitySessionRegistry.CleanupReason.INVALIDATED);
        LongswordTimeFreeze.end(entity);
        super.clearRuntimeState(instance, entity);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Protected allies are left alone before the parent runs, so no multiplier, seal or
        // conversion reaches them.
        if (MisariaAllyHelper.isProtected(user, target)) {
            return true;
        }
        super.onDamageEntity(instance, user, target, source, damage);
        // Only physical attacks made directly by the user go on to the multipliers and the
        // severance conversion.
        if (source.getEntity() != user || !TensuraDamageHelper.isPhysicalAttack(source)) {
            return true;
        }

        // Sources that are not Tensura damage sources get -1, which never matches the internal
        // severance mode.
        int sourceMode = source instanceof TensuraDamageSource tensuraSource ? tensuraSource.tensura$getAbilityMode() : -1;
        // Stops the severance hit issued below from being processed again when target.hurt calls
        // back into this method; the thread-local covers sources whose mode cannot be read.
        if (sourceMode == INTERNAL_ABSOLUTE_SEVERANCE_MODE || APPLYING_ABSOLUTE_SEVERANCE.get()) {
            return true;
        }

        // The two multipliers stack by multiplication: a 10 damage hit on a frozen target at 1.5
        // with the edge at 2.0 becomes 10 * 1.5 * 2.0 = 30.
        if (LongswordTimeFreeze.isFrozen(target)) {
            damage.set(damage.get() * (instance.isMastered(user)
                    ? MisariaConfig.VALUES.sword.longswordFrozenDamageMultiplierMastered.get().floatValue()
                    : MisariaConfig.VALUES.sword.longswordFrozenDamageMultiplier.get().floatValue()));
        }
        if (isGodSlayingEdgeActive(instance, user)) {
            damage.set(damage.get() * (instance.isMastered(user)
                    ? MisariaConfig.VALUES.sword.godSlayingDamageMultiplierMastered.get().floatValue()
                    : MisariaConfig.VALUES.sword.godSlayingDamageMultiplier.get().floatValue()));
            // Seal length in ticks, with config seconds times 20, so 8 seconds gives 160 ticks for
            // all three effects and the suppression timestamp.
            int sealTicks = MisariaConfig.VALUES.sword.godSlayingSealSeconds.get() * 20;
            prepareGodSlayingTarget(target);
            DeathPathSupport.addSourcedEffect(target, user, instance, GOD_SLAYING_EDGE_MODE,
                    TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), sealTicks, 0, true, true);
            DeathPathSupport.addSourcedEffect(target, user, instance, GOD_SLAYING_EDGE_MODE,
                    TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC), sealTicks, 0, true, true);
            DeathPathSupport.addSourcedEffect(target, user, instance, GOD_SLAYING_EDGE_MODE,
                    MisariaMobEffects.ANTI_REGENERATION, sealTicks, 0, true, true);
            // Strips effects tagged as affected by anti-skill that the target already has, since
            // the new seals only block what comes after them.
            TensuraMobEffect.removePredicateEffect(target, effect -> effect.is(TensuraTags.MobEffects.AFFECTED_BY_ANTI_SKILL));
            // Lets isGodSlayingSuppressed answer for this target until the seal expires, based on
            // the target's own level time.
            target.getPersistentData().putLong(GOD_SLAYING_SUPPRESSED_UNTIL, target.level().getGameTime() + sealTicks);
            // While the edge is active the original source also gets maximum bypass, which matters
            // when it is already severance and is kept below.
            if (source instanceof TensuraDamageSource tensuraSource) {
                tensuraSource.tensura$setBarrierBypassLevel(10.0f);
                tensuraSource.tensura$setResistanceBypassLevel(10.0f);
                tensuraSource.tensura$setDodgeBypass();
            }
        }

        // Hits that already count as severance keep their own source and get bypass level 3, or
        // 10 while God-Slaying Edge is active. They are not converted.
        float bypassLevel = isGodSlayingEdgeActive(instance, user) ? 10.0f : 3.0f;
        if (TensuraDamageHelper.isSeveranceDamage(source, target, true)) {
            if (source instanceof TensuraDamageSource tensuraSource) {
                tensuraSource.tensura$setBarrierBypassLevel(bypassLevel);
                tensuraSource.tensura$setResistanceBypassLevel(bypassLevel);
            }
            return true;
        }

        // Builds a separate severance source for the same user and tags it with the internal mode
        // so the nested hurt call returns early above.
        DamageSource severance = createSource(instance, user, TensuraDamageTypes.SEVERANCE, INTERNAL_ABSOLUTE_SEVERANCE_MODE);
        if (severance instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setBarrierBypassLevel(bypassLevel);
            tensuraSource.tensura$setResistanceBypassLevel(bypassLevel);
            tensuraSource.tensura$setDodgeBypass();
        }
        // Clears the target's invulnerability frames so the nested hit is not absorbed by the
        // frames of the hit being processed.
        target.invulnerableTime = 0;
        // The flag is reset in finally, so an exception in hurt cannot leave later hits on this
        // thread marked as severance.
        APPLYING_ABSOLUTE_SEVERANCE.set(true);
        boolean applied;
        try {
            applied = target.hurt(severance, damage.get());
        } finally {
            APPLYING_ABSOLUTE_SEVERANCE.set(false);
        }
        // If the severance hit landed, the original hit's damage is zeroed so the target is not
        // hit twice; if it was refused, the original damage still applies.
        if (applied) {
            damage.set(0.0f);
        }
        return true;
    }

    @Override
    protected double battlewillMultiplier(ManasSkillInstance instance, LivingEntity user) {
        return instance.isMastered(user)
                ? MisariaConfig.VALUES.sword.swordGodBattlewillMultiplierMastered.get()
                : MisariaConfig.VALUES.sword.swordGodBattlewillMultiplier.get();
    }

    @Override
    protected int bladeTempestStrikes(ManasSkillInstance instance, LivingEntity user) {
        return MisariaConfig.VALUES.sword.bladeTempestUltimateStrikes.get();
    }

    /**
     * Public entry that clears a living target's hurt timers ahead of a hit while the attacker's
     * edge is active; allies and non-living targets are skipped.
     */
    public static void prepareGodSlayingHit(ManasSkillInstance instance, LivingEntity attacker, Entity target) {
        if (target instanceof LivingEntity living && isGodSlayingEdgeActive(instance, attacker) && !MisariaAllyHelper.isProtected(attacker, living)) {
            prepareGodSlayingTarget(living);
        }
    }

    public static void clearTimeFreezeState() {
        LongswordTimeFreeze.clearAll();
        // Owner UUIDs are gathered first, so each end call runs after iteration over values() has
        // finished.
        List<UUID> owners = new ArrayList<>();
        ACTIVE_CLEAVES.values().forEach(state -> owners.add(state.metadata().caster()));
        owners.forEach(owner -> ACTIVE_CLEAVES.end(owner, AbilitySessionRegistry.CleanupReason.INVALIDATED));
    }

    /**
     * An absent key reads as 0, so a target that was never sealed reports not suppressed.
     */
    public static boolean isGodSlayingSuppressed(LivingEntity target) {
        return target.level().getGameTime() < target.getPersistentData().getLong(GOD_SLAYING_SUPPRESSED_UNTIL);
    }

    private void activateLongswordOfLight(ManasSkillInstance instance, LivingEntity user) {
        if (EnergyHelper.isOutOfEnergy(user, instance, LONGSWORD_OF_LIGHT_MODE)) {
            return;
        }
        // Durations and cooldowns come from config in seconds; durations are multiplied by 20 to
        // get ticks, while setCoolDown receives the seconds value unchanged.
        int duration = (instance.isMastered(user)
                ? MisariaConfig.VALUES.sword.longswordDurationMasteredSeconds.get()
                : MisariaConfig.VALUES.sword.longswordDurationSeconds.get()) * 20;
        LongswordTimeFreeze.begin(user, duration);
        instance.setCoolDown(instance.isMastered(user)
                ? MisariaConfig.VALUES.sword.longswordCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.sword.longswordCooldownSeconds.get(), LONGSWORD_OF_LIGHT_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.CAST_LIGHT.get(), ABILITY_SOUND, 2.0f, 1.4f);
        TensuraParticleHelper.spawnServerParticles(user.level(), TensuraParticleUtils.getGoldWave(1.0f, 20.0f, 0.0f, false),
                user.getX(), user.getY() + user.getBbHeight() * 0.5, user.getZ());
    }

    private void activateGodSlayingEdge(ManasSkillInstance instance, LivingEntity user) {
        if (EnergyHelper.isOutOfEnergy(user, instance, GOD_SLAYING_EDGE_MODE)) {
            return;
        }
        // Stores an absolute end tick rather than a countdown, so isGodSlayingEdgeActive only
        // compares it with the current game time and nothing needs ticking.
        instance.getOrCreateTag().putLong(GOD_SLAYING_UNTIL,
                user.level().getGameTime() + MisariaConfig.VALUES.sword.godSlayingDurationSeconds.get() * 20L);
        instance.setCoolDown(instance.isMastered(user)
                ? MisariaConfig.VALUES.sword.godSlayingCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.sword.godSlayingCooldownSeconds.get(), GOD_SLAYING_EDGE_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), ABILITY_SOUND, 1.2f, 0.75f);
        TensuraParticleHelper.addServerParticlesAroundSelf(user, ParticleTypes.ENCHANTED_HIT, 1.0, 35);
    }

    private void spatialCleave(ManasSkillInstance instance, LivingEntity user) {
        if (EnergyHelper.isOutOfEnergy(user, instance, SPATIAL_CLEAVE_MODE)) {
            return;
        }
        Vec3 start = user.getEyePosition();
        Vec3 direction = user.getLookAngle().normalize();
        float attack = (float) user.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Damage is the larger of the configured minimum and the weapon's attack times the
        // multiplier: attack 12, multiplier 2, minimum 20 gives max(20, 24) = 24.
        float damage = instance.isMastered(user)
                ? Math.max((float) (double) MisariaConfig.VALUES.sword.spatialCleaveMinimumDamageMastered.get(),
                attack * MisariaConfig.VALUES.sword.spatialCleaveWeaponMultiplierMastered.get().floatValue())
                : Math.max((float) (double) MisariaConfig.VALUES.sword.spatialCleaveMinimumDamage.get(),
                attack * MisariaConfig.VALUES.sword.spatialCleaveWeaponMultiplier.get().floatValue());
        long now = user.level().getGameTime();
        double range = MisariaConfig.VALUES.sword.spatialCleaveRange.get();
        // A floor of 0.01 blocks per tick keeps range / speed finite and keeps the cleave moving.
        double speed = Math.max(0.01, MisariaConfig.VALUES.sword.spatialCleaveBlocksPerTick.get());
        // Random nonce identifying this cast's visuals, used by showCleaveToPerceivers and by the
        // stop message in cleanup.
        long nonce = ThreadLocalRandom.current().nextLong();
        // Expiry is the start tick plus the wind-up plus the number of steps needed to cover the
        // range; range 32 at 4 blocks per tick gives now + 4 + 8 = now + 12.
        SpatialCleaveState cast = new SpatialCleaveState(new AbilitySessionRegistry.SessionMetadata(
                user.getUUID(), instance.getSkillId(), SPATIAL_CLEAVE_MODE, nonce,
                AbilitySessionRegistry.ActivationType.PRESS, now, now + CLEAVE_RELEASE_TICK + Math.max(1L, (long) Math.ceil(range / speed))),
                instance, user, start, direction, damage, range, speed);
        ACTIVE_CLEAVES.start(cast);
        ResourceKey<Level> dimension = user.level().dimension();
        // The dimension is captured at cast time so the callback can cancel the cleave once the
        // owner changes dimension.
        CLEAVE_TICKS.start(user, (owner, time) -> {
            // A dead, removed or relocated owner ends the cleave as INVALIDATED and cancels the
            // channel.
            if (!owner.isAlive() || owner.isRemoved() || !owner.level().dimension().equals(dimension)) {
                ACTIVE_CLEAVES.end(owner.getUUID(), AbilitySessionRegistry.CleanupReason.INVALIDATED);
                return AbilitySessionRegistry.Result.CANCEL;
            }
            // Identity check: if a newer cast has replaced this one, or this one already ended,
            // the callback completes without touching the newer session.
            if (ACTIVE_CLEAVES.get(owner.getUUID()) != cast) {
                return AbilitySessionRegistry.Result.COMPLETE;
            }
            // After stepping, the channel continues only while this cast is still registered; a
            // cleave that reached its range ends itself inside tickSpatialCleave.
            tickSpatialCleave(instance, owner);
            return ACTIVE_CLEAVES.get(owner.getUUID()) == cast
                    ? AbilitySessionRegistry.Result.CONTINUE : AbilitySessionRegistry.Result.COMPLETE;
        }, () -> {
            // When this callback runs, it ends the cleave as INTERRUPTED only if it is still this
            // cast, so a newer cleave by the same owner survives.
            if (ACTIVE_CLEAVES.get(user.getUUID()) == cast) {
                ACTIVE_CLEAVES.end(user.getUUID(), AbilitySessionRegistry.CleanupReason.INTERRUPTED);
            }
        });
        // Cooldown and mastery are applied right after the cast starts, not when the cut finishes.
        instance.setCoolDown(instance.isMastered(user)
                ? MisariaConfig.VALUES.sword.spatialCleaveCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.sword.spatialCleaveCooldownSeconds.get(), SPATIAL_CLEAVE_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();
    }

    /**
     * Moves the cleave one step per game tick along a fixed line and damages, discards or breaks
     * what the new segment crosses.
     */
    private void tickSpatialCleave(ManasSkillInstance instance, LivingEntity user) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        SpatialCleaveState state = ACTIVE_CLEAVES.get(user.getUUID());
        // Both fastTick and the timed channel call this; recording the tick here makes the second
        // call in the same tick return early.
        if (state == null || state.lastProcessedTick == level.getGameTime()) {
            return;
        }
        state.lastProcessedTick = level.getGameTime();
        // During the wind-up the tick is still recorded but nothing moves.
        if (level.getGameTime() - state.metadata.startedAt() < CLEAVE_RELEASE_TICK) {
            return;
        }
        // Distance is still 0 only on the first moving step, so the swing and sound play once per
        // cleave.
        if (state.distance == 0.0) {
            user.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, user.blockPosition(), TensuraSoundEvents.CAST_SPACE.get(), ABILITY_SOUND, 1.5f, 1.3f);
        }
        double previousDistance = state.distance;
        // Clamped to the range, so the last step may be shorter: range 10 at speed 4 goes 4, 8, 10
        // and ends on the third step.
        state.distance = Math.min(state.range, state.distance + state.speed);
        // Only the newly covered segment from the previous distance to the new one is swept, so
        // each stretch of the line is processed once.
        Vec3 from = state.origin.add(state.direction.scale(previousDistance));
        Vec3 to = state.origin.add(state.direction.scale(state.distance));
        // Every step uses maximum barrier and resistance bypass plus dodge bypass.
        DamageSource source = createSource(instance, user, TensuraDamageTypes.SEVERANCE, SPATIAL_CLEAVE_MODE);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setBarrierBypassLevel(10.0f);
            tensura.tensura$setResistanceBypassLevel(10.0f);
            tensura.tensura$setDodgeBypass();
        }
        // The box is a coarse prefilter, widened 0.65 sideways and 2 vertically; the
        // distanceToSegmentSqr test below is the actual hit check, allowing half the candidate's
        // width plus 0.75.
        AABB area = new AABB(from, to).inflate(0.65, 2.0, 0.65);
        // Already-hit entities, protected allies and projectiles owned by protected allies are
        // filtered out; any other living entity or projectile can be hit.
        for (Entity target : level.getEntities(user, area, candidate -> candidate.isAlive()
                && !state.hitEntities.contains(candidate.getUUID())
                && distanceToSegmentSqr(candidate.getBoundingBox().getCenter(), from, to)
                <= Math.pow(candidate.getBbWidth() * 0.5 + 0.75, 2.0)
                && (!(candidate instanceof LivingEntity livingCandidate)
                || !MisariaAllyHelper.isProtected(user, livingCandidate))
                && (!(candidate instanceof Projectile candidateProjectile)
                || !(candidateProjectile.getOwner() instanceof LivingEntity projectileOwner)
                || !MisariaAllyHelper.isProtected(user, projectileOwner)))) {
            // Recorded before hurt, so each entity is hit at most once per cleave even when the
            // damage is refused.
            state.hitEntities.add(target.getUUID());
            if (target instanceof LivingEntity living) {
                living.invulnerableTime = 0;
                // Spatial Blockade is applied only when the hurt call succeeds.
                if (living.hurt(source, state.damage)) {
                    DeathPathSupport.addSourcedEffect(living, user, instance, SPATIAL_CLEAVE_MODE,
                            TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                            MisariaConfig.VALUES.sword.spatialBlockadeSeconds.get() * 20, 0, true, true);
                }
            } else if (target instanceof Projectile projectile) {
                // Projectiles on the line are removed instead of damaged.
                projectile.discard();
            }
        }
        // The processed block set lives on the state, so positions shared by two consecutive
        // segments are not tested twice.
        cutBlocks(instance, user, from, to, state.processedBlocks);
        showCleaveToPerceivers(level, user, from, to);
        // Ending with COMPLETED runs the session cleanup, and the timed channel then sees the cast
        // gone and completes.
        if (state.distance >= state.range) {
            ACTIVE_CLEAVES.end(user.getUUID(), AbilitySessionRegistry.CleanupReason.COMPLETED);
        }
    }

    /**
     * True while the current game time is below the stored end tick; a missing tag reads as 0.
     */
    private static boolean isGodSlayingEdgeActive(ManasSkillInstance instance, LivingEntity user) {
        return user.level().getGameTime() < instance.getOrCreateTag().getLong(GOD_SLAYING_UNTIL);
    }

    /**
     * Clears invulnerability and hurt animation timers so a God-Slaying hit is not discarded by
     * the cooldown from an earlier hit.
     */
    private static void prepareGodSlayingTarget(LivingEntity target) {
        target.invulnerableTime = 0;
        target.hurtTime = 0;
        target.hurtDuration = 0;
    }

    /**
     * Breaks blocks along the segment only when the skill-grief game rule allows it.
     */
    private static void cutBlocks(ManasSkillInstance instance, LivingEntity user, Vec3 start, Vec3 end, Set<BlockPos> processed) {
        if (!(user.level() instanceof ServerLevel level) || !TensuraGameRules.canSkillGrief(level)) {
            return;
        }
        Vec3 segment = end.subtract(start);
        // Sample count is twice the length, at least 1, and the loop includes both ends: a 4 block
        // segment gives 8 samples and 9 points at half-block spacing.
        int samples = Math.max(1, (int) Math.ceil(segment.length() * 2.0));
        for (int index = 0; index <= samples; index++) {
            Vec3 point = start.add(segment.scale((double) index / samples));
            BlockPos center = BlockPos.containing(point);
            // Each sample point clears a three-block vertical column: the block containing it plus
            // the ones below and above.
            for (BlockPos pos : BlockPos.betweenClosed(center.below(), center.above())) {
                BlockPos immutable = pos.immutable();
                // Set.add returns false for a position already handled in this cleave, which also
                // covers overlap between neighbouring samples.
                if (!processed.add(immutable)) {
                    continue;
                }
                BlockState state = level.getBlockState(immutable);
                // Skips air, blocks tagged unbreakable or labyrinth, blocks with negative
                // hardness, any block with a block entity, and positions terrain protection
                // refuses.
                if (state.isAir() || state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                        || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                        || state.getDestroySpeed(level, immutable) < 0.0f
                        || level.getBlockEntity(immutable) != null
                        || !TerrainProtection.allows(level, immutable, null, instance, user)) {
                    continue;
                }
                // Broken without drops, and terrain protection is told of a change only when
                // destruction succeeds.
                if (level.destroyBlock(immutable, false, user)) {
                    TerrainProtection.changed(level, immutable, instance, user);
                }
            }
        }
    }

    /**
     * Sends the cut visual only to players within 96 blocks of the segment midpoint who have
     * Universal Perception; other players get nothing from this method.
     */
    private static void showCleaveToPerceivers(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end) {
        Vec3 middle = start.add(end).scale(0.5);
        end.subtract(start);
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(middle) > 96.0 * 96.0
                    || !SkillUtils.hasSkill(viewer, ExtraSkills.UNIVERSAL_PERCEPTION.get())) {
                continue;
            }
            // Reuses the cast's nonce, so every step of one cleave refers to the same visual.
            SpatialCleaveState state = ACTIVE_CLEAVES.get(owner.getUUID());
            if (state != null) {
                SwordCutNetwork.showTo(viewer, state.metadata().nonce(), SwordCutNetwork.Profile.STRAIGHT,
                        start, end, 2.4f, 5, 0xE86120A8);
            }
        }
    }

    /**
     * Sends a stop for the cast's nonce to every Universal Perception holder in the owner's level,
     * with no distance limit, so viewers who saw it from further away are covered too.
     */
    private static void cleanupSpatialCleave(SpatialCleaveState state, AbilitySessionRegistry.CleanupReason reason) {
        if (!(state.owner.level() instanceof ServerLevel level)) {
            return;
        }
        for (ServerPlayer viewer : level.players()) {
            if (SkillUtils.hasSkill(viewer, ExtraSkills.UNIVERSAL_PERCEPTION.get())) {
                SwordCutNetwork.stopTo(viewer, state.metadata().nonce());
            }
        }
    }

    /**
     * Mutable state of one cleave; origin and direction are fixed at cast time, so turning the
     * head afterwards does not steer the cut.
     */
    private static final class SpatialCleaveState implements AbilitySessionRegistry.ManagedSession {
        private final AbilitySessionRegistry.SessionMetadata metadata;
        private final ManasSkillInstance instance;
        private final LivingEntity owner;
        private final Vec3 origin;
        private final Vec3 direction;
        private final float damage;
        private final double range;
        private final double speed;
        /**
         * UUIDs already hit during this cleave, each hit at most once.
         */
        private final Set<UUID> hitEntities = new HashSet<>();
        /**
         * Block positions already tested, shared across all steps of this cleave.
         */
        private final Set<BlockPos> processedBlocks = new HashSet<>();
        /**
         * Distance covered so far along the direction, from 0 up to range.
         */
        private double distance;
        /**
         * Starts at Long.MIN_VALUE so the first call always runs.
         */
        private long lastProcessedTick = Long.MIN_VALUE;

        private SpatialCleaveState(AbilitySessionRegistry.SessionMetadata metadata, ManasSkillInstance instance,
                                   LivingEntity owner, Vec3 origin, Vec3 direction, float damage, double range, double speed) {
            this.metadata = metadata;
            this.instance = instance;
            this.owner = owner;
            this.origin = origin;
            this.direction = direction;
            this.damage = damage;
            this.range = range;
            this.speed = speed;
        }

        @Override
        public AbilitySessionRegistry.SessionMetadata metadata() {
            return metadata;
        }
    }
}
