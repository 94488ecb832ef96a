/*
 * An ultimate fencer skill that adds three active modes to the inherited ones: a timed light buff
 * run by LongswordTimeFreeze, a timed god-slaying buff whose end tick is stored in the skill tag,
 * and a spatial cleave that travels forward over successive ticks. onPressed sends modes 2 to 4 to
 * their activators and leaves lower modes to FencerSkill, while fastTick advances any running
 * cleave and draws the buff particles. onDamageEntity reshapes the user's own physical hits: it
 * applies multipliers and seal effects, then turns any non-severance hit into a severance hit that
 * it re-applies through target.hurt. Cleave progress lives in a static map keyed by user UUID,
 * which is emptied on forget, on runtime reset and by clearTimeFreezeState.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.util.MisariaAllyHelper;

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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SwordGodGalFarionSkill extends FencerSkill {
    /**
     * Mode numbers below 2 belong to FencerSkill and are passed through by onPressed, getModeId
     * and getAuraCost.
     */
    private static final int LONGSWORD_OF_LIGHT_MODE = 2;
    private static final int GOD_SLAYING_EDGE_MODE = 3;
    private static final int SPATIAL_CLEAVE_MODE = 4;
    /**
     * Never offered as a selectable mode, since getModes returns 5; it only tags the rewritten
     * severance source so that onDamageEntity can recognise its own converted hit.
     */
    private static final int INTERNAL_ABSOLUTE_SEVERANCE_MODE = 98;
    /**
     * Skill-tag key holding the game tick at which god-slaying ends; a missing key reads as 0,
     * which means the buff is inactive.
     */
    private static final String GOD_SLAYING_UNTIL = "sword_god_god_slaying_until";
    /**
     * Key in the target's persistent data holding the tick until which isGodSlayingSuppressed
     * reports true.
     */
    private static final String GOD_SLAYING_SUPPRESSED_UNTIL = "misaria_god_slaying_suppressed_until";

    /**
     * At most one cleave per user UUID, and a new cast replaces the previous one. The map is
     * static, so it is shared by every instance and has to be cleared explicitly.
     */
    private static final Map<UUID, SpatialCleaveState> ACTIVE_CLEAVES = new ConcurrentHashMap<>();
    // Guards against re-entering the severance conversion while the converted hit is being applied.
    private static final ThreadLocal<Boolean> APPLYING_ABSOLUTE_SEVERANCE = ThreadLocal.withInitial(() -> false);

    public SwordGodGalFarionSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "misaria", "textures/skill/ultimate/sword_god_gal_farion.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Modes 0 to 4: the inherited lower modes plus the three defined here.
        return 5;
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
        // Each new mode reads its base cost from config and passes it through
        // MisariaConfig.auraCost together with the skill id.
        return switch (mode) {
            case LONGSWORD_OF_LIGHT_MODE ->
                    MisariaConfig.auraCost(MisariaConfig.VALUES.sword.longswordAuraCost.get(), instance.getSkillId());
            case GOD_SLAYING_EDGE_MODE ->
                    MisariaConfig.auraCost(MisariaConfig.VALUES.sword.godSlayingAuraCost.get(), instance.getSkillId());
            case SPATIAL_CLEAVE_MODE ->
                    MisariaConfig.auraCost(MisariaConfig.VALUES.sword.spatialCleaveAuraCost.get(), instance.getSkillId());
            default -> super.getAuraCost(entity, instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        // Inherited modes return before the client-side and cooldown checks below, so the parent
        // applies its own.
        if (activeMode < LONGSWORD_OF_LIGHT_MODE) {
            super.onPressed(instance, entity, keyNumber, activeMode);
            return;
        }
        // Activation runs only on the server. Cooldown is checked for the active mode alone, so
        // each mode cools down independently.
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
        // The cleave also advances once at cast time; lastProcessedTick keeps it to one step per
        // game tick whichever call comes first.
        super.fastTick(instance, entity);
        tickSpatialCleave(instance, entity);
        // Every 5 ticks, sparks are drawn while LongswordTimeFreeze.tick reports true.
        if (LongswordTimeFreeze.tick(entity) && entity.level().getGameTime() % 5L == 0L) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity,
                    TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 0.60, 10);
        }
        if (isGodSlayingEdgeActive(instance, entity) && entity.level().getGameTime() % 5L == 0L) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.ENCHANTED_HIT, 0.75, 12);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Drops this user's cleave and ends the freeze before the parent's cleanup runs.
        ACTIVE_CLEAVES.remove(entity.getUUID());
        LongswordTimeFreeze.end(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void clearRuntimeState(ManasSkillInstance instance, LivingEntity entity) {
        ACTIVE_CLEAVES.remove(entity.getUUID());
        LongswordTimeFreeze.end(entity);
        super.clearRuntimeState(instance, entity);
    }

    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity user,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> damage
    ) {
        // Protected allies are left untouched: the method returns before the parent logic or any
        // change made here.
        if (MisariaAllyHelper.isProtected(user, target)) {
            return true;
        }

        // The parent runs first, so its changes to damage are already in place before the
        // multipliers below are applied.
        super.onDamageEntity(instance, user, target, source, damage);

        // Only physical attacks whose attacking entity is this user are affected; every other hit
        // passes through unchanged.
        if (source.getEntity() != user || !TensuraDamageHelper.isPhysicalAttack(source)) {
            return true;
        }

        int sourceMode = source instanceof TensuraDamageSource tensuraSource
                ? tensuraSource.tensura$getAbilityMode()
                : -1;
        // The converted hit calls target.hurt, which comes back through this method. The mode-98
        // tag and the thread-local flag stop that hit from being multiplied or converted again,
        // which would otherwise recurse.
        if (sourceMode == INTERNAL_ABSOLUTE_SEVERANCE_MODE || APPLYING_ABSOLUTE_SEVERANCE.get()) {
            return true;
        }

        // The multipliers stack. For example, base damage 10 with a frozen multiplier of 1.5 and a
        // god-slaying multiplier of 2 gives 10 × 1.5 × 2 = 30.
        if (LongswordTimeFreeze.isFrozen(target)) {
            damage.set(damage.get() * (instance.isMastered(user)
                    ? MisariaConfig.VALUES.sword.longswordFrozenDamageMultiplierMastered.get().floatValue()
                    : MisariaConfig.VALUES.sword.longswordFrozenDamageMultiplier.get().floatValue()));
        }

        if (isGodSlayingEdgeActive(instance, user)) {
            damage.set(damage.get() * (instance.isMastered(user)
                    ? MisariaConfig.VALUES.sword.godSlayingDamageMultiplierMastered.get().floatValue()
                    : MisariaConfig.VALUES.sword.godSlayingDamageMultiplier.get().floatValue()));

            // Seconds are converted to ticks, so 5 seconds gives 100 ticks. The same length is
            // used for all three seals and for the suppression window.
            int sealTicks = MisariaConfig.VALUES.sword.godSlayingSealSeconds.get() * 20;
            prepareGodSlayingTarget(target);
            DeathPathSupport.addSourcedEffect(target, user, instance, GOD_SLAYING_EDGE_MODE,
                    TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                    sealTicks, 0, true, true);
            DeathPathSupport.addSourcedEffect(target, user, instance, GOD_SLAYING_EDGE_MODE,
                    TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC),
                    sealTicks, 0, true, true);
            DeathPathSupport.addSourcedEffect(target, user, instance, GOD_SLAYING_EDGE_MODE,
                    MisariaMobEffects.ANTI_REGENERATION, sealTicks, 0, true, true);
            // After the seals are added, existing effects tagged AFFECTED_BY_ANTI_SKILL are
            // stripped from the target.
            TensuraMobEffect.removePredicateEffect(
                    target,
                    effect -> effect.is(TensuraTags.MobEffects.AFFECTED_BY_ANTI_SKILL)
            );
            // The suppression window matches the seal length and is read later by
            // isGodSlayingSuppressed.
            target.getPersistentData().putLong(GOD_SLAYING_SUPPRESSED_UNTIL, target.level().getGameTime() + sealTicks);

            if (source instanceof TensuraDamageSource tensuraSource) {
                // The maximum bypass is set on the original source only when it is a
                // TensuraDamageSource. Any other source type keeps its values.
                tensuraSource.tensura$setBarrierBypassLevel(10.0f);
                tensuraSource.tensura$setResistanceBypassLevel(10.0f);
                tensuraSource.tensura$setDodgeBypass();
            }
        }

        // The level is 10 under god-slaying and 3 otherwise. It applies to both the severance path
        // and the conversion path below.
        float bypassLevel = isGodSlayingEdgeActive(instance, user) ? 10.0f : 3.0f;
        // Hits that already count as severance keep their own source with the raised bypass, and
        // no second hit is made.
        if (TensuraDamageHelper.isSeveranceDamage(source, target, true)) {
            if (source instanceof TensuraDamageSource tensuraSource) {
                tensuraSource.tensura$setBarrierBypassLevel(bypassLevel);
                tensuraSource.tensura$setResistanceBypassLevel(bypassLevel);
            }
            return true;
        }

        // Any other physical hit is rebuilt as a severance source tagged with mode 98 and applied
        // directly to the target.
        DamageSource rewrittenSource = createSource(instance, user, TensuraDamageTypes.SEVERANCE, INTERNAL_ABSOLUTE_SEVERANCE_MODE);
        if (rewrittenSource instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setBarrierBypassLevel(bypassLevel);
            tensuraSource.tensura$setResistanceBypassLevel(bypassLevel);
            tensuraSource.tensura$setDodgeBypass();
        }
        // Invulnerability frames are reset so the converted hit is not swallowed by them.
        target.invulnerableTime = 0;
        // The flag is cleared in finally, so an exception inside hurt cannot leave it stuck at
        // true, which would stop conversion for every later hit on this thread.
        APPLYING_ABSOLUTE_SEVERANCE.set(true);
        boolean applied;
        try {
            applied = target.hurt(rewrittenSource, damage.get());
        } finally {
            APPLYING_ABSOLUTE_SEVERANCE.set(false);
        }
        // When the converted hit lands, the original damage is zeroed so the target is not hit
        // twice. If hurt rejects it, the original damage goes through as modified above.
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
     * Public entry point for code outside onDamageEntity. It resets the target's hurt timers only
     * for living, unprotected targets while god-slaying is active.
     */
    public static void prepareGodSlayingHit(ManasSkillInstance instance, LivingEntity attacker, Entity target) {
        if (target instanceof LivingEntity livingTarget
                && isGodSlayingEdgeActive(instance, attacker)
                && !MisariaAllyHelper.isProtected(attacker, livingTarget)) {
            prepareGodSlayingTarget(livingTarget);
        }
    }

    /**
     * Clears the shared static state for every user at once, not just one.
     */
    public static void clearTimeFreezeState() {
        LongswordTimeFreeze.clearAll();
        ACTIVE_CLEAVES.clear();
    }

    /**
     * The stored tick is compared with current game time. A target that was never sealed reads 0,
     * so it is not suppressed.
     */
    public static boolean isGodSlayingSuppressed(LivingEntity target) {
        return target.level().getGameTime()
                < target.getPersistentData().getLong(GOD_SLAYING_SUPPRESSED_UNTIL);
    }

    private void activateLongswordOfLight(ManasSkillInstance instance, LivingEntity user) {
        // When EnergyHelper reports the user is out of energy, no cooldown, mastery point or
        // effect is applied.
        if (EnergyHelper.isOutOfEnergy(user, instance, LONGSWORD_OF_LIGHT_MODE)) {
            return;
        }

        // Duration in ticks: the mastered or normal seconds value times 20.
        int duration = (instance.isMastered(user)
                ? MisariaConfig.VALUES.sword.longswordDurationMasteredSeconds.get()
                : MisariaConfig.VALUES.sword.longswordDurationSeconds.get()) * 20;
        LongswordTimeFreeze.begin(user, duration);
        instance.setCoolDown(instance.isMastered(user)
                ? MisariaConfig.VALUES.sword.longswordCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.sword.longswordCooldownSeconds.get(), LONGSWORD_OF_LIGHT_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();

        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.CAST_LIGHT.get(), ABILITY_SOUND, 2.0f, 1.4f);
        TensuraParticleHelper.spawnServerParticles(
                user.level(),
                TensuraParticleUtils.getGoldWave(1.0F, 20.0F, 0.0F, false),
                user.getX(), user.getY() + user.getBbHeight() * 0.5D, user.getZ()
        );
    }

    private void activateGodSlayingEdge(ManasSkillInstance instance, LivingEntity user) {
        if (EnergyHelper.isOutOfEnergy(user, instance, GOD_SLAYING_EDGE_MODE)) {
            return;
        }

        // Activating again while the buff is active overwrites the end tick, which restarts the
        // window from now rather than extending it.
        instance.getOrCreateTag().putLong(GOD_SLAYING_UNTIL,
                user.level().getGameTime()
                        + MisariaConfig.VALUES.sword.godSlayingDurationSeconds.get() * 20L);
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
        // Damage is the larger of the minimum and attack × multiplier. For example, with a
        // multiplier of 3 and a minimum of 50, attack 12 gives max(50, 36) = 50, while attack 20
        // gives 60.
        float damage = instance.isMastered(user)
                ? Math.max(MisariaConfig.VALUES.sword.spatialCleaveMinimumDamageMastered.get().floatValue(),
                attack * MisariaConfig.VALUES.sword.spatialCleaveWeaponMultiplierMastered.get().floatValue())
                : Math.max(MisariaConfig.VALUES.sword.spatialCleaveMinimumDamage.get().floatValue(),
                attack * MisariaConfig.VALUES.sword.spatialCleaveWeaponMultiplier.get().floatValue());

        // Origin and direction are fixed at cast time, so the cleave keeps to that line even if
        // the user moves or turns.
        ACTIVE_CLEAVES.put(user.getUUID(), new SpatialCleaveState(start, direction, damage));
        instance.setCoolDown(instance.isMastered(user)
                ? MisariaConfig.VALUES.sword.spatialCleaveCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.sword.spatialCleaveCooldownSeconds.get(), SPATIAL_CLEAVE_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();

        user.swing(InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), ABILITY_SOUND, 1.5f, 1.3f);
        // The first segment is processed in the cast tick itself; the fastTick call in that same
        // tick is then skipped by lastProcessedTick.
        tickSpatialCleave(instance, user);
    }

    private void tickSpatialCleave(ManasSkillInstance instance, LivingEntity user) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        SpatialCleaveState state = ACTIVE_CLEAVES.get(user.getUUID());
        if (state == null || state.lastProcessedTick == level.getGameTime()) {
            return;
        }
        state.lastProcessedTick = level.getGameTime();

        double previousDistance = state.distance;
        // The front moves forward by blocks-per-tick and is clamped to the range. With a range of
        // 30 and a step of 4, distance goes 4, 8, …, 28, 30, and each tick covers only the new
        // slice from previousDistance to distance.
        state.distance = Math.min(MisariaConfig.VALUES.sword.spatialCleaveRange.get(),
                state.distance + MisariaConfig.VALUES.sword.spatialCleaveBlocksPerTick.get());

        Vec3 from = state.origin.add(state.direction.scale(previousDistance));
        Vec3 to = state.origin.add(state.direction.scale(state.distance));
        // A fresh source is built each tick with the maximum barrier and resistance bypass plus
        // dodge bypass.
        DamageSource source = createSource(instance, user, TensuraDamageTypes.SEVERANCE, SPATIAL_CLEAVE_MODE);
        if (source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setBarrierBypassLevel(10.0f);
            tensuraSource.tensura$setResistanceBypassLevel(10.0f);
            tensuraSource.tensura$setDodgeBypass();
        }

        // The inflated box is only a coarse query. The filter then keeps entities whose centre
        // lies within half their width plus 0.75 of the segment, so a 0.6-wide mob must be within
        // 1.05 blocks.
        AABB area = new AABB(from, to).inflate(0.65, 2.0, 0.65);
        for (Entity target : level.getEntities(user, area, candidate -> {
            // Each entity can be struck at most once per cleave, even though later slices may
            // overlap it.
            if (!candidate.isAlive() || state.hitEntities.contains(candidate.getUUID())) {
                return false;
            }
            if (distanceToSegmentSqr(candidate.getBoundingBox().getCenter(), from, to)
                    > Math.pow(candidate.getBbWidth() * 0.5 + 0.75, 2)) {
                return false;
            }
            if (candidate instanceof LivingEntity livingCandidate
                    && MisariaAllyHelper.isProtected(user, livingCandidate)) {
                return false;
            }
            // Projectiles owned by protected entities are spared. Other projectiles are discarded
            // rather than damaged.
            if (candidate instanceof Projectile projectile
                    && projectile.getOwner() instanceof LivingEntity owner
                    && MisariaAllyHelper.isProtected(user, owner)) {
                return false;
            }
            return true;
        })) {
            state.hitEntities.add(target.getUUID());
            if (target instanceof LivingEntity living) {
                // Hurt timers are reset so the cleave lands even on a target that was hit moments
                // ago.
                living.invulnerableTime = 0;
                // Spatial Blockade is added only when the hit was actually accepted.
                if (living.hurt(source, state.damage)) {
                    DeathPathSupport.addSourcedEffect(living, user, instance, SPATIAL_CLEAVE_MODE,
                            TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                            MisariaConfig.VALUES.sword.spatialBlockadeSeconds.get() * 20, 0, true, true);
                }
            } else if (target instanceof Projectile projectile) {
                projectile.discard();
            }
        }

        // The set of processed blocks persists across ticks, so each block position is checked at
        // most once per cleave.
        cutBlocks(user, from, to, state.processedBlocks);
        showCleaveToPerceivers(level, user, from, to);

        // The state is removed only after the final slice has been processed, and no further ticks
        // occur for this cleave.
        if (state.distance >= MisariaConfig.VALUES.sword.spatialCleaveRange.get()) {
            ACTIVE_CLEAVES.remove(user.getUUID());
        }
    }

    private static boolean isGodSlayingEdgeActive(ManasSkillInstance instance, LivingEntity user) {
        return user.level().getGameTime() < instance.getOrCreateTag().getLong(GOD_SLAYING_UNTIL);
    }

    /**
     * Clears the hurt and invulnerability counters so the next hit is not rejected or reduced by
     * recent-damage timing.
     */
    private static void prepareGodSlayingTarget(LivingEntity target) {
        target.invulnerableTime = 0;
        target.hurtTime = 0;
        target.hurtDuration = 0;
    }

    private static void cutBlocks(LivingEntity user, Vec3 start, Vec3 end, Set<BlockPos> processed) {
        // Blocks are cut only on the server and only when the grief game rule allows it.
        if (!(user.level() instanceof ServerLevel level) || !TensuraGameRules.canSkillGrief(level)) {
            return;
        }

        Vec3 segment = end.subtract(start);
        // There are two samples per block of segment length, with at least one. A 4-block slice
        // gives 8 intervals and 9 points 0.5 apart, and each point clears the block column from
        // one below to one above.
        int samples = Math.max(1, (int) Math.ceil(segment.length() * 2.0));
        for (int index = 0; index <= samples; index++) {
            Vec3 point = start.add(segment.scale((double) index / samples));
            BlockPos center = BlockPos.containing(point);
            for (BlockPos pos : BlockPos.betweenClosed(center.below(), center.above())) {
                // betweenClosed yields a reused mutable position, so an immutable copy is needed
                // before it goes into the set.
                BlockPos immutable = pos.immutable();
                if (!processed.add(immutable)) {
                    continue;
                }
                BlockState state = level.getBlockState(immutable);
                // Air, blocks tagged unbreakable or labyrinth, blocks with negative hardness and
                // any block holding a block entity are skipped.
                if (state.isAir()
                        || state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                        || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                        || state.getDestroySpeed(level, immutable) < 0.0F
                        || level.getBlockEntity(immutable) != null) {
                    continue;
                }
                // The block is destroyed without drops, with the user recorded as the breaker.
                level.destroyBlock(immutable, false, user);
            }
        }
    }

    private static void showCleaveToPerceivers(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end) {
        Vec3 middle = start.add(end).scale(0.5);
        Vec3 segment = end.subtract(start);
        // At least two intervals, so even a zero-length slice draws three points.
        int samples = Math.max(2, (int) Math.ceil(segment.length() * 2.0));

        for (ServerPlayer viewer : level.players()) {
            // Particles go only to players within 96 blocks of the midpoint who hold Universal
            // Perception, and each is sent to that viewer alone, so nobody else sees the trail.
            if (viewer.distanceToSqr(middle) > 96.0 * 96.0
                    || !SkillUtils.hasSkill(viewer, ExtraSkills.UNIVERSAL_PERCEPTION.get())) {
                continue;
            }
            for (int sample = 0; sample <= samples; sample++) {
                Vec3 point = start.add(segment.scale((double) sample / samples));
                // Five heights per point: −1.5, −0.75, 0, 0.75 and 1.5 around the line.
                for (double y = -1.5; y <= 1.5; y += 0.75) {
                    level.sendParticles(viewer, ParticleTypes.END_ROD, false,
                            point.x, point.y + y, point.z, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Mutable progress of one cast. Distance starts at 0, and lastProcessedTick starts at
     * Long.MIN_VALUE so the first tick is never taken for a repeat.
     */
    private static final class SpatialCleaveState {
        private final Vec3 origin;
        private final Vec3 direction;
        private final float damage;
        private final Set<UUID> hitEntities = new HashSet<>();
        private final Set<BlockPos> processedBlocks = new HashSet<>();
        private double distance;
        private long lastProcessedTick = Long.MIN_VALUE;

        private SpatialCleaveState(Vec3 origin, Vec3 direction, float damage) {
            this.origin = origin;
            this.direction = direction;
            this.damage = damage;
        }
    }
}
