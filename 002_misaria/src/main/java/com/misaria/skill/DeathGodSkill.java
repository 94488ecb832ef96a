/*
 * An ultimate skill with five modes picked by index, whose state lives in keys on the skill
 * instance's CompoundTag. onPressed runs on the server only. It toggles Requiem directly and sends
 * the other modes, after a cooldown check, to activation methods: mirage thrust and aura
 * concealment go to the parent class, while Voice of the Abyss and Phantom Dance are handled here.
 * fastTick does the periodic work: passives and feast modifiers once a second, Requiem pulses at a
 * configured interval, and Phantom Dance particles. Death's Feast first records base max health
 * and magicules with the feast modifiers removed. Kills then grow health and magicule pools, and
 * applyFeast turns those pools into attribute modifiers, with health capped at base times a
 * configured cap. Most numbers come from MisariaConfig, and each has a separate mastered value
 * chosen through instance.isMastered.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.util.MisariaAllyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

public final class DeathGodSkill extends UndeadSkill {
    /**
     * Mode indices 0 to 4, matching the count from getModes. getModeId maps any other index to
     * mirage thrust, getAuraCost gives it zero cost, and onPressed ignores it.
     */
    public static final int ULTIMATE_MIRAGE_THRUST_MODE = 0;
    public static final int ULTIMATE_AURA_CONCEALMENT_MODE = 1;
    public static final int VOICE_OF_THE_ABYSS_MODE = 2;
    public static final int REQUIEM_AURA_MODE = 3;
    public static final int PHANTOM_DANCE_MODE = 4;

    /**
     * REQUIEM_ACTIVE holds the on/off toggle. PHANTOM_DANCE_UNTIL holds the game time at which the
     * dance stops; it is exclusive, so the dance is active only while the current time is strictly
     * smaller.
     */
    private static final String REQUIEM_ACTIVE = "misaria_death_god_requiem_active";
    private static final String PHANTOM_DANCE_UNTIL = "misaria_death_god_phantom_dance_until";

    /**
     * The base keys are written by initializeFeast. The pool keys build up in
     * recordDeathsFeastKill. FEAST_INITIALIZED stops the base from being read again on later
     * calls.
     */
    private static final String FEAST_BASE_HEALTH = "misaria_death_feast_base_health";
    private static final String FEAST_BASE_MAGICULES = "misaria_death_feast_base_magicules";
    private static final String FEAST_HEALTH_POOL = "misaria_death_feast_health_pool";
    private static final String FEAST_MAGICULE_POOL = "misaria_death_feast_magicule_pool";
    private static final String FEAST_INITIALIZED = "misaria_death_feast_initialized";

    public DeathGodSkill() { super(Skill.SkillType.ULTIMATE); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/death_god.png");
    }

    @Override public int getModes(ManasSkillInstance instance) { return 5; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case ULTIMATE_AURA_CONCEALMENT_MODE -> "death_god.aura_concealment";
            case VOICE_OF_THE_ABYSS_MODE -> "death_god.voice_of_the_abyss";
            case REQUIEM_AURA_MODE -> "death_god.requiem_aura";
            case PHANTOM_DANCE_MODE -> "death_god.phantom_dance";
            default -> "death_god.mirage_thrust";
        };
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int activeMode) {
        boolean mastered = instance.isMastered(entity);
        MisariaConfig.DeathBalance config = MisariaConfig.VALUES.death;
        double cost = switch (activeMode) {
            case ULTIMATE_MIRAGE_THRUST_MODE -> mastered ? config.ultimateMirageAuraCostMastered.get() : config.ultimateMirageAuraCost.get();
            case ULTIMATE_AURA_CONCEALMENT_MODE -> mastered ? config.ultimateConcealmentAuraCostMastered.get() : config.ultimateConcealmentAuraCost.get();
            case VOICE_OF_THE_ABYSS_MODE -> mastered ? config.voiceAuraCostMastered.get() : config.voiceAuraCost.get();
            case PHANTOM_DANCE_MODE -> mastered ? config.phantomDanceAuraCostMastered.get() : config.phantomDanceAuraCost.get();
            default -> 0.0D;
        };
        return MisariaConfig.auraCost(cost, instance.getSkillId());
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int activeMode) {
        // Requiem is a toggle and nothing here sets a cooldown for it, so its cooldown display is
        // hidden.
        if (activeMode == REQUIEM_AURA_MODE) return false;
        return super.shouldShowCoolDown(instance, entity, activeMode);
    }


    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // With force false, this records the base values only on the first call. A skill that was
        // already initialized keeps its stored base and pools.
        initializeFeast(instance, entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Clears the Requiem flag and the dance end time and untoggles the skill. It then removes
        // the feast attribute modifiers before the parent's forget logic runs, and removes the
        // phantom rhythm after it.
        instance.getOrCreateTag().putBoolean(REQUIEM_ACTIVE, false);
        instance.getOrCreateTag().remove(PHANTOM_DANCE_UNTIL);
        instance.setToggled(false);
        DeathPathSupport.removeFeastModifiers(entity);
        super.onForgetSkill(instance, entity);
        DeathPathSupport.removePhantomRhythm(entity);
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean end) {
        super.onRespawn(instance, entity, end);
        // On a respawn where end is false, the feast modifiers are applied again from the stored
        // pools, and Requiem and Phantom Dance are switched off. The pools themselves survive the
        // death.
        if (!end) {
            resetDeathsFeast(instance, entity);
            instance.getOrCreateTag().putBoolean(REQUIEM_ACTIVE, false);
            instance.getOrCreateTag().remove(PHANTOM_DANCE_UNTIL);
            instance.setToggled(false);
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        // Requiem is checked before the cooldown test, so it can always be switched on or off,
        // even while other modes are cooling down.
        if (entity.level().isClientSide) return;
        if (activeMode == REQUIEM_AURA_MODE) { toggleRequiem(instance, entity); return; }
        if (instance.onCoolDown(activeMode)) return;

        switch (activeMode) {
            case ULTIMATE_MIRAGE_THRUST_MODE -> activateMirageThrust(instance, entity, activeMode);
            case ULTIMATE_AURA_CONCEALMENT_MODE -> activateAuraConcealment(instance, entity, activeMode);
            case VOICE_OF_THE_ABYSS_MODE -> activateVoiceOfTheAbyss(instance, entity);
            case PHANTOM_DANCE_MODE -> activatePhantomDance(instance, entity);
            default -> {}
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        // initializeFeast returns at once after the first successful call. Each tick therefore
        // just applies the feast modifiers again from the tag.
        initializeFeast(instance, entity, false);
        applyFeast(instance, entity);
    }

    @Override
    public void fastTick(ManasSkillInstance instance, LivingEntity entity) {
        super.fastTick(instance, entity);
        if (entity.level().isClientSide) return;

        // Runs once every 20 ticks, that is once per second of game time.
        if (entity.tickCount % 20 == 0) {
            applyPassives(instance, entity);
            applyFeast(instance, entity);
        }

        // Pulses only while toggled on, on ticks that are a multiple of the configured interval.
        if (instance.getOrCreateTag().getBoolean(REQUIEM_ACTIVE)
                && entity.tickCount % MisariaConfig.VALUES.death.requiemTickIntervalTicks.get() == 0) {
            tickRequiem(instance, entity);
        }

        // Keeps a light trail of particles around the user every 4 ticks while the dance is
        // active.
        if (isPhantomDanceActive(instance, entity) && entity.tickCount % 4 == 0 && entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    entity.getX(),
                    entity.getY() + entity.getBbHeight() * 0.5D,
                    entity.getZ(),
                    3,
                    entity.getBbWidth() * 0.35D,
                    entity.getBbHeight() * 0.35D,
                    entity.getBbWidth() * 0.35D,
                    0.015D);
        }
    }

    /**
     * This and the overrides below pick the mastered or unmastered config value for the parent's
     * mirage, concealment and phantom logic.
     */
    @Override protected double phantomSpeedBonus(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity)
                ? MisariaConfig.VALUES.death.ultimateSpeedBonusMastered.get()
                : MisariaConfig.VALUES.death.ultimateSpeedBonus.get();
    }

    /**
     * Returns the configured seconds unchanged. Unlike concealmentDuration, it does no tick
     * conversion.
     */
    @Override protected int mirageCooldown(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity)
                ? MisariaConfig.VALUES.death.ultimateMirageCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.death.ultimateMirageCooldownSeconds.get();
    }

    @Override protected int concealmentCooldown(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity)
                ? MisariaConfig.VALUES.death.ultimateConcealmentCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.death.ultimateConcealmentCooldownSeconds.get();
    }

    @Override protected int concealmentDuration(ManasSkillInstance instance, LivingEntity entity) {
        Integer seconds = instance.isMastered(entity)
                ? MisariaConfig.VALUES.death.ultimateConcealmentDurationMasteredSeconds.get()
                : MisariaConfig.VALUES.death.ultimateConcealmentDurationSeconds.get();
        // Converts seconds to ticks. For example, 8 seconds becomes 160 ticks.
        return seconds.intValue() * 20;
    }

    @Override protected float mirageBaseDamage(ManasSkillInstance instance, LivingEntity entity) {
        return (float) (instance.isMastered(entity)
                ? MisariaConfig.VALUES.death.ultimateMirageDamageMastered.get()
                : MisariaConfig.VALUES.death.ultimateMirageDamage.get()).doubleValue();
    }

    @Override protected double mirageWeaponMultiplier(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity)
                ? MisariaConfig.VALUES.death.ultimateMirageWeaponMultiplierMastered.get()
                : MisariaConfig.VALUES.death.ultimateMirageWeaponMultiplier.get();
    }

    @Override protected float mirageBleedDamage(ManasSkillInstance instance, LivingEntity entity) {
        return (float) (instance.isMastered(entity)
                ? MisariaConfig.VALUES.death.ultimateMirageBleedDamageMastered.get()
                : MisariaConfig.VALUES.death.ultimateMirageBleedDamage.get()).doubleValue();
    }

    @Override protected boolean isPhantomDanceActive(ManasSkillInstance instance, LivingEntity entity) {
        // A missing key reads as 0, so the dance is inactive until activatePhantomDance first
        // stores an end time.
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong(PHANTOM_DANCE_UNTIL);
    }

    @Override protected void onPhantomDanceEvade(ManasSkillInstance instance, LivingEntity entity, LivingEntity attacker) {
        // Protected allies and attackers that block crowd control cause no swap and no side
        // effects.
        if (MisariaAllyHelper.isProtected(entity, attacker)) return;
        if (FightingGodHooks.blocksCrowdControl(attacker)) return;

        // Recovery, confusion, mastery and particles happen only when the position swap succeeds.
        if (DeathPathSupport.swapPositions(entity, attacker)) {
            // Math.max keeps any longer invulnerability window that is already running, rather
            // than shortening it.
            entity.invulnerableTime = Math.max(entity.invulnerableTime, instance.isMastered(entity)
                    ? MisariaConfig.VALUES.death.phantomDanceSwapRecoveryMasteredTicks.get()
                    : MisariaConfig.VALUES.death.phantomDanceSwapRecoveryTicks.get());
            // The literal 4 passed here equals PHANTOM_DANCE_MODE.
            DeathPathSupport.addSourcedEffect(attacker, entity, instance, 4,
                    TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                    MisariaConfig.VALUES.death.phantomDanceConfusionSeconds.get() * 20,
                    0,
                    true,
                    true);
            instance.addMasteryPoint(entity, 0.1D);

            // Both bursts are drawn after the swap, so each one appears at the other entity's
            // former spot.
            if (entity.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        entity.getX(),
                        entity.getY() + entity.getBbHeight() * 0.5D,
                        entity.getZ(),
                        14,
                        0.35D,
                        0.55D,
                        0.35D,
                        0.06D);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        attacker.getX(),
                        attacker.getY() + attacker.getBbHeight() * 0.5D,
                        attacker.getZ(),
                        14,
                        0.35D,
                        0.55D,
                        0.35D,
                        0.06D);
            }
        }
    }

    private void activateVoiceOfTheAbyss(ManasSkillInstance instance, LivingEntity entity) {
        // If the user lacks energy, the method returns before any cooldown is set, so the key can
        // be pressed again.
        if (EnergyHelper.isOutOfEnergy(entity, instance, VOICE_OF_THE_ABYSS_MODE)) return;

        MisariaConfig.DeathBalance config = MisariaConfig.VALUES.death;
        double radius = config.voiceRadius.get();
        // The bounding box inflated by the radius is only a rough search area. The
        // squared-distance test in the filter narrows it to a true sphere.
        AABB area = entity.getBoundingBox().inflate(radius);
        int affected = 0;
        // One damage source is built once and reused for every target.
        DamageSource source = createSource(instance, entity, DamageTypes.MAGIC, VOICE_OF_THE_ABYSS_MODE);

        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate.isAlive()
                        && candidate.distanceToSqr(entity) <= radius * radius
                        && !MisariaAllyHelper.isProtected(entity, candidate))) {

            // Anti-regeneration is applied to every target in range, even those that block crowd
            // control.
            DeathPathSupport.addSourcedEffect(target, entity, instance, VOICE_OF_THE_ABYSS_MODE,
                    MisariaMobEffects.ANTI_REGENERATION,
                    config.voiceAntiRegenerationSeconds.get() * 20,
                    0,
                    true,
                    true);
            // Disarm, paralysis, confusion and fear are skipped for targets that block crowd
            // control.
            if (!FightingGodHooks.blocksCrowdControl(target)) {
                DeathPathSupport.disarmHands(target);
                DeathPathSupport.addSourcedEffect(target, entity, instance, VOICE_OF_THE_ABYSS_MODE,
                        TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                        config.voiceStunSeconds.get() * 20,
                        0,
                        true,
                        true);
                DeathPathSupport.addSourcedEffect(target, entity, instance, VOICE_OF_THE_ABYSS_MODE,
                        TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                        config.voiceConfusionSeconds.get() * 20,
                        0,
                        true,
                        true);
                DeathPathSupport.addSourcedEffect(target, entity, instance, VOICE_OF_THE_ABYSS_MODE,
                        TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                        config.voiceFearSeconds.get() * 20,
                        Math.max(0, config.voiceFearLevel.get() - 1),
                        true,
                        true);
            }
            // Resetting the hurt cooldown makes the magic damage land even if the target was hit a
            // moment before.
            target.invulnerableTime = 0;
            target.hurt(source, (float) (instance.isMastered(entity)
                    ? config.voiceDamageMastered.get()
                    : config.voiceDamage.get()).doubleValue());
            affected++;
        }

        // The cooldown starts even when no target was found, but mastery is gained only if at
        // least one target was hit.
        instance.setCoolDown(instance.isMastered(entity)
                ? config.voiceCooldownMasteredSeconds.get()
                : config.voiceCooldownSeconds.get(), VOICE_OF_THE_ABYSS_MODE);
        if (affected > 0) instance.addMasteryPoint(entity);
        instance.markDirty();

        entity.level().playSound(null, entity.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.0F, 0.65F);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                    70, radius * 0.35D, 1.5D, radius * 0.35D, 0.08D);
        }
    }

    private void toggleRequiem(ManasSkillInstance instance, LivingEntity entity) {
        // Flips the stored flag and copies it into the instance's toggled state, so the two always
        // match.
        boolean active = !instance.getOrCreateTag().getBoolean(REQUIEM_ACTIVE);
        instance.getOrCreateTag().putBoolean(REQUIEM_ACTIVE, active);
        instance.setToggled(active);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                active ? SoundEvents.WITHER_AMBIENT : SoundEvents.WITHER_DEATH,
                ABILITY_SOUND, active ? 0.65F : 0.4F, active ? 0.65F : 1.4F);
        // Turning Requiem on pulses at once, instead of waiting for the next interval tick in
        // fastTick.
        if (active) tickRequiem(instance, entity);
    }

    private void tickRequiem(ManasSkillInstance instance, LivingEntity entity) {
        long now = entity.level().getGameTime();
        double radius = MisariaConfig.VALUES.death.requiemRadius.get();
        AABB area = entity.getBoundingBox().inflate(radius);
        int affected = 0;

        // Uses the same sphere filter as Voice of the Abyss, and excludes protected allies.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate.isAlive()
                        && candidate.distanceToSqr(entity) <= radius * radius
                        && !MisariaAllyHelper.isProtected(entity, candidate))) {

            // The growth interval is read again for each target, but it is the same for every
            // target in one pulse.
            long growthInterval = instance.isMastered(entity)
                    ? MisariaConfig.VALUES.death.requiemGrowthIntervalMasteredTicks.get()
                    : MisariaConfig.VALUES.death.requiemGrowthIntervalTicks.get();
            // Records this pulse's exposure at the current game time and gets back the stack count
            // that drives the effects applied next.
            int stacks = DeathPathSupport.recordRequiemExposure(target, entity, now, growthInterval);
            DeathPathSupport.applyRequiemEffects(target, entity, instance, stacks);
            affected++;
        }

        // These checks only run on pulse ticks, so they pass only when tickCount is a multiple of
        // both numbers. With an interval of 10, mastery comes every 100 ticks; with an interval of
        // 7, it comes every 700 ticks. The immediate pulse from toggleRequiem can land on any
        // tick.
        if (affected > 0 && entity.tickCount % 100 == 0) instance.addMasteryPoint(entity, 0.1D);
        if (entity.level() instanceof ServerLevel level && affected > 0 && entity.tickCount % 20 == 0) {
            level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + 0.2D, entity.getZ(),
                    8, radius * 0.35D, 0.25D, radius * 0.35D, 0.015D);
        }
    }

    private void activatePhantomDance(ManasSkillInstance instance, LivingEntity entity) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, PHANTOM_DANCE_MODE)) return;

        // Stores an absolute end time. At game time 1000 with a 6-second duration, the end is
        // 1120. The 20L keeps the product in long arithmetic.
        instance.getOrCreateTag().putLong(PHANTOM_DANCE_UNTIL,
                entity.level().getGameTime() + MisariaConfig.VALUES.death.phantomDanceDurationSeconds.get() * 20L);
        instance.setCoolDown(instance.isMastered(entity)
                ? MisariaConfig.VALUES.death.phantomDanceCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.death.phantomDanceCooldownSeconds.get(), PHANTOM_DANCE_MODE);
        instance.addMasteryPoint(entity);
        instance.markDirty();

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, ABILITY_SOUND, 0.9F, 1.2F);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    entity.getX(),
                    entity.getY() + entity.getBbHeight() * 0.5D,
                    entity.getZ(),
                    42,
                    entity.getBbWidth() * 0.7D,
                    entity.getBbHeight() * 0.5D,
                    entity.getBbWidth() * 0.7D,
                    0.08D);
        }
    }

    public static void recordDeathsFeastKill(ManasSkillInstance instance, LivingEntity entity, LivingEntity victim) {
        // Static entry for kill handling. It does nothing unless this skill backs the instance,
        // the victim is not the user, and the victim is dead or dying.
        if (!(instance.getSkill() instanceof DeathGodSkill skill)) return;
        if (victim == entity || !victim.isDeadOrDying()) return;

        skill.initializeFeast(instance, entity, false);
        CompoundTag tag = instance.getOrCreateTag();

        // Flooring the base at 1 keeps the cap positive even if the base key is missing.
        double baseHealth = Math.max(1.0D, tag.getDouble(FEAST_BASE_HEALTH));
        double cap = MisariaConfig.VALUES.deathFeastBaselineCap.get();
        // The gain is the larger of the configured minimum and 1% of the victim's max health. For
        // example, with base 20, cap 2.0 and a minimum of 1, killing a 300-health victim adds 3.0,
        // and the pool stops at 40.
        double healthPool = Math.min(baseHealth * cap,
                tag.getDouble(FEAST_HEALTH_POOL) + Math.max(MisariaConfig.VALUES.death.feastMinimumHealthGain.get(), victim.getMaxHealth() * 0.01D));

        double epFraction = instance.isMastered(entity)
                ? MisariaConfig.VALUES.death.feastMagiculeFractionMastered.get()
                : MisariaConfig.VALUES.death.feastMagiculeFraction.get();
        // The magicule pool has no cap; a negative max EP adds nothing. A victim with 10000 max EP
        // and a fraction of 0.05 adds 500.
        double magiculePool = tag.getDouble(FEAST_MAGICULE_POOL) + Math.max(0.0D, EnergyHelper.getMaxEP(victim)) * epFraction;

        tag.putDouble(FEAST_HEALTH_POOL, healthPool);
        tag.putDouble(FEAST_MAGICULE_POOL, magiculePool);
        instance.markDirty();

        // Applies the new pools right away instead of waiting for the next tick.
        skill.applyFeast(instance, entity);
        skill.addMasteryPoint(instance, entity, 0.1D);
    }

    public static void resetDeathsFeast(ManasSkillInstance instance, LivingEntity entity) {
        // Applies the feast modifiers again from the stored base and pools. Because force is
        // false, neither the base nor the pools are reset.
        if (!(instance.getSkill() instanceof DeathGodSkill skill)) return;
        skill.initializeFeast(instance, entity, false);
        skill.applyFeast(instance, entity);
    }

    // Stores the base values read with the feast modifiers taken off.
    private void initializeFeast(ManasSkillInstance instance, LivingEntity entity, boolean force) {
        CompoundTag tag = instance.getOrCreateTag();
        // Every call in this class passes false, so the base is read only once per skill instance.
        if (!force && tag.getBoolean(FEAST_INITIALIZED)) return;

        double health = DeathPathSupport.removeAndReadValue(entity, Attributes.MAX_HEALTH, DeathPathSupport.FEAST_HEALTH);
        double magicules = DeathPathSupport.removeAndReadValue(entity, TensuraAttributes.MAX_MAGICULE, DeathPathSupport.FEAST_MAGICULES);

        // Health is floored at 1 and magicules at 0. The pools are set to 0 only when their keys
        // are missing, so a forced re-read would keep the pools already gathered.
        tag.putDouble(FEAST_BASE_HEALTH, Math.max(1.0D, health));
        tag.putDouble(FEAST_BASE_MAGICULES, Math.max(0.0D, magicules));
        if (!tag.contains(FEAST_HEALTH_POOL)) tag.putDouble(FEAST_HEALTH_POOL, 0.0D);
        if (!tag.contains(FEAST_MAGICULE_POOL)) tag.putDouble(FEAST_MAGICULE_POOL, 0.0D);
        tag.putBoolean(FEAST_INITIALIZED, true);
        instance.markDirty();
    }

    private void applyFeast(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Makes sure a base exists before it is used to cap the health pool.
        if (!tag.getBoolean(FEAST_INITIALIZED)) initializeFeast(instance, entity, false);

        double baseHealth = Math.max(1.0D, tag.getDouble(FEAST_BASE_HEALTH));
        double cap = MisariaConfig.VALUES.deathFeastBaselineCap.get();
        // The health pool is clamped to between 0 and base times cap on every apply, so lowering
        // the configured cap shrinks the bonus without rewriting the tag. With base 20, cap 1.5
        // and a stored 40, the applied bonus is 30.
        double healthPool = Math.min(baseHealth * cap, Math.max(0.0D, tag.getDouble(FEAST_HEALTH_POOL)));
        double magiculePool = Math.max(0.0D, tag.getDouble(FEAST_MAGICULE_POOL));
        DeathPathSupport.applyFeastModifiers(entity, healthPool, magiculePool);
    }

    public static boolean isRequiemActive(ManasSkillInstance instance) {
        // Null-safe. Unlike hasActivePhantomDance, it does not check which skill backs the
        // instance.
        return instance != null && instance.getOrCreateTag().getBoolean(REQUIEM_ACTIVE);
    }

    public static boolean hasActivePhantomDance(ManasSkillInstance instance, LivingEntity entity) {
        return instance != null
                && instance.getSkill() instanceof DeathGodSkill
                && entity.level().getGameTime() < instance.getOrCreateTag().getLong(PHANTOM_DANCE_UNTIL);
    }

    public static double getDeathsFeastHealthBonus(ManasSkillInstance instance) {
        // Returns the stored pool floored at 0, without the base times cap clamp that applyFeast
        // uses.
        return instance == null ? 0.0D : Math.max(0.0D, instance.getOrCreateTag().getDouble(FEAST_HEALTH_POOL));
    }

    public static double getDeathsFeastMagiculeBonus(ManasSkillInstance instance) {
        return instance == null ? 0.0D : Math.max(0.0D, instance.getOrCreateTag().getDouble(FEAST_MAGICULE_POOL));
    }
}
