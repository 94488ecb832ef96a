/*
 * Implements an ultimate undead skill with five modes: a mirage thrust, aura concealment, an area
 * shout, a toggled damaging aura and a timed evade-and-swap stance, plus a passive "feast" that
 * grows max health and magicules from kills. All per-player state lives in the skill instance's
 * NBT tag: a requiem on/off flag, the game tick at which the dance stance ends, and feast base
 * values and pools. onPressed routes key presses to each mode on the server; fastTick drives the
 * aura at its configured interval and reapplies passives and feast modifiers once per second. Kill
 * handling elsewhere calls recordDeathsFeastKill, which grows the pools and reapplies them as
 * attribute modifiers.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.shared.ability.AbilityInterruptionService;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.relationship.MisariaAllyHelper;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class DeathGodSkill extends UndeadSkill {

    /**
     * Mode indices used both by the switch statements here and as cooldown slots in the skill
     * instance; getModes reports exactly these five.
     */
    public static final int ULTIMATE_MIRAGE_THRUST_MODE = 0;
    public static final int ULTIMATE_AURA_CONCEALMENT_MODE = 1;
    public static final int VOICE_OF_THE_ABYSS_MODE = 2;
    public static final int REQUIEM_AURA_MODE = 3;
    public static final int PHANTOM_DANCE_MODE = 4;

    /**
     * NBT keys in the instance tag; the feast keys hold the base health and magicules measured at
     * initialisation, the growing bonus pools, and a flag that makes initialisation run once.
     */
    private static final String REQUIEM_ACTIVE = "misaria_death_god_requiem_active";
    private static final String PHANTOM_DANCE_UNTIL = "misaria_death_god_phantom_dance_until";
    private static final String FEAST_BASE_HEALTH = "misaria_death_feast_base_health";
    private static final String FEAST_BASE_MAGICULES = "misaria_death_feast_base_magicules";
    private static final String FEAST_HEALTH_POOL = "misaria_death_feast_health_pool";
    private static final String FEAST_MAGICULE_POOL = "misaria_death_feast_magicule_pool";
    private static final String FEAST_INITIALIZED = "misaria_death_feast_initialized";

    public DeathGodSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/death_god.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case ULTIMATE_MIRAGE_THRUST_MODE -> "death_god.mirage_thrust";
            case ULTIMATE_AURA_CONCEALMENT_MODE -> "death_god.aura_concealment";
            case VOICE_OF_THE_ABYSS_MODE -> "death_god.voice_of_the_abyss";
            case REQUIEM_AURA_MODE -> "death_god.requiem_aura";
            case PHANTOM_DANCE_MODE -> "death_god.phantom_dance";
            default -> "death_god.mirage_thrust";
        };
    }

    /**
     * The requiem aura falls to the default branch and costs 0 aura, since it is a toggle rather
     * than a cast; every other mode picks its mastered or unmastered config value before
     * MisariaConfig.auraCost scales it by skill id.
     */
    @Override
    public double getAuraCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        boolean mastered = instance.isMastered(owner);
        MisariaConfig.DeathBalance balance = MisariaConfig.VALUES.death;
        double cost = switch (mode) {
            case ULTIMATE_MIRAGE_THRUST_MODE -> mastered
                ? balance.ultimateMirageAuraCostMastered.get()
                : balance.ultimateMirageAuraCost.get();
            case ULTIMATE_AURA_CONCEALMENT_MODE -> mastered
                ? balance.ultimateConcealmentAuraCostMastered.get()
                : balance.ultimateConcealmentAuraCost.get();
            case VOICE_OF_THE_ABYSS_MODE -> mastered
                ? balance.voiceAuraCostMastered.get()
                : balance.voiceAuraCost.get();
            case PHANTOM_DANCE_MODE -> mastered
                ? balance.phantomDanceAuraCostMastered.get()
                : balance.phantomDanceAuraCost.get();
            default -> 0.0D;
        };
        return MisariaConfig.auraCost(cost, instance.getSkillId());
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity owner, int mode) {
        return mode != REQUIEM_AURA_MODE && super.shouldShowCoolDown(instance, owner, mode);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity owner) {
        super.onLearnSkill(instance, owner);
        initializeFeast(instance, owner, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        instance.getOrCreateTag().putBoolean(REQUIEM_ACTIVE, false);
        instance.getOrCreateTag().remove(PHANTOM_DANCE_UNTIL);
        DeathPathSupport.removeFeastModifiers(owner);
        super.onForgetSkill(instance, owner);
        DeathPathSupport.removePhantomRhythm(owner);
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {
        super.onRespawn(instance, owner, conqueredEnd);
        if (!conqueredEnd) {
            resetDeathsFeast(instance, owner);
            instance.getOrCreateTag().putBoolean(REQUIEM_ACTIVE, false);
            instance.getOrCreateTag().remove(PHANTOM_DANCE_UNTIL);
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int activeMode) {
        if (owner.level().isClientSide) {
            return;
        }
        if (activeMode == REQUIEM_AURA_MODE) {
            toggleRequiem(instance, owner);
            return;
        }
        if (instance.onCoolDown(activeMode)) {
            return;
        }
        switch (activeMode) {
            case ULTIMATE_MIRAGE_THRUST_MODE -> activateMirageThrust(instance, owner, activeMode);
            case ULTIMATE_AURA_CONCEALMENT_MODE -> activateAuraConcealment(instance, owner, activeMode);
            case VOICE_OF_THE_ABYSS_MODE -> activateVoiceOfTheAbyss(instance, owner);
            case PHANTOM_DANCE_MODE -> activatePhantomDance(instance, owner);
            default -> {
            }
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity owner) {
        super.onTick(instance, owner);
        initializeFeast(instance, owner, false);
        applyFeast(instance, owner);
    }

    @Override
    public void fastTick(ManasSkillInstance instance, LivingEntity owner) {
        // If the server config forbids the requiem mode while it is on, the flag is cleared here
        // so the aura stops without the player toggling it.
        super.fastTick(instance, owner);
        if (owner.level().isClientSide) {
            return;
        }
        if (!ServerBalanceConfig.mayActivate(instance.getSkillId(), REQUIEM_AURA_MODE)
            && instance.getOrCreateTag().getBoolean(REQUIEM_ACTIVE)) {
            instance.getOrCreateTag().putBoolean(REQUIEM_ACTIVE, false);
            instance.markDirty();
        }
        // Passives and feast modifiers refresh once per second (every 20 ticks) rather than every
        // fast tick.
        if (owner.tickCount % 20 == 0) {
            applyPassives(instance, owner);
            applyFeast(instance, owner);
        }
        // The aura pulses on ticks that are multiples of the configured interval; with an interval
        // of 10 it fires at tick 10, 20, 30 and so on.
        if (instance.getOrCreateTag().getBoolean(REQUIEM_ACTIVE)
            && owner.tickCount % MisariaConfig.VALUES.death.requiemTickIntervalTicks.get() == 0) {
            tickRequiem(instance, owner);
        }
        // While the dance stance lasts, a small particle burst around the owner's mid-body shows
        // every 4 ticks.
        if (isPhantomDanceActive(instance, owner) && owner.tickCount % 4 == 0
            && owner.level() instanceof ServerLevel level) {
            level.sendParticles(
                ParticleTypes.REVERSE_PORTAL,
                owner.getX(),
                owner.getY() + owner.getBbHeight() * 0.5D,
                owner.getZ(),
                3,
                owner.getBbWidth() * 0.35D,
                owner.getBbHeight() * 0.35D,
                owner.getBbWidth() * 0.35D,
                0.015D
            );
        }
    }

    @Override
    protected double phantomSpeedBonus(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
            ? MisariaConfig.VALUES.death.ultimateSpeedBonusMastered.get()
            : MisariaConfig.VALUES.death.ultimateSpeedBonus.get();
    }

    @Override
    protected int mirageCooldown(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
            ? MisariaConfig.VALUES.death.ultimateMirageCooldownMasteredSeconds.get()
            : MisariaConfig.VALUES.death.ultimateMirageCooldownSeconds.get();
    }

    @Override
    protected int concealmentCooldown(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
            ? MisariaConfig.VALUES.death.ultimateConcealmentCooldownMasteredSeconds.get()
            : MisariaConfig.VALUES.death.ultimateConcealmentCooldownSeconds.get();
    }

    @Override
    protected int concealmentDuration(ManasSkillInstance instance, LivingEntity owner) {
        return (instance.isMastered(owner)
            ? MisariaConfig.VALUES.death.ultimateConcealmentDurationMasteredSeconds.get()
            : MisariaConfig.VALUES.death.ultimateConcealmentDurationSeconds.get()) * 20;
    }

    @Override
    protected float mirageBaseDamage(ManasSkillInstance instance, LivingEntity owner) {
        return (float) (instance.isMastered(owner)
            ? MisariaConfig.VALUES.death.ultimateMirageDamageMastered.get()
            : MisariaConfig.VALUES.death.ultimateMirageDamage.get()).doubleValue();
    }

    @Override
    protected double mirageWeaponMultiplier(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
            ? MisariaConfig.VALUES.death.ultimateMirageWeaponMultiplierMastered.get()
            : MisariaConfig.VALUES.death.ultimateMirageWeaponMultiplier.get();
    }

    @Override
    protected float mirageBleedDamage(ManasSkillInstance instance, LivingEntity owner) {
        return (float) (instance.isMastered(owner)
            ? MisariaConfig.VALUES.death.ultimateMirageBleedDamageMastered.get()
            : MisariaConfig.VALUES.death.ultimateMirageBleedDamage.get()).doubleValue();
    }

    @Override
    protected boolean isPhantomDanceActive(ManasSkillInstance instance, LivingEntity owner) {
        return owner.level().getGameTime() < instance.getOrCreateTag().getLong(PHANTOM_DANCE_UNTIL);
    }

    @Override
    protected void onPhantomDanceEvade(ManasSkillInstance instance, LivingEntity owner, LivingEntity attacker) {
        if (MisariaAllyHelper.isProtected(owner, attacker) || FightingGodHooks.blocksCrowdControl(attacker)) {
            return;
        }
        if (!DeathPathSupport.swapPositions(owner, attacker)) {
            return;
        }
        // Math.max only ever extends the owner's existing invulnerability frames, never shortens
        // them.
        owner.invulnerableTime = Math.max(
            owner.invulnerableTime,
            instance.isMastered(owner)
                ? MisariaConfig.VALUES.death.phantomDanceSwapRecoveryMasteredTicks.get()
                : MisariaConfig.VALUES.death.phantomDanceSwapRecoveryTicks.get()
        );
        // The literal 4 matches PHANTOM_DANCE_MODE, tagging the confusion as sourced from the
        // dance mode.
        DeathPathSupport.addSourcedEffect(
            attacker,
            owner,
            instance,
            4,
            TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
            MisariaConfig.VALUES.death.phantomDanceConfusionSeconds.get() * 20,
            0,
            true,
            true
        );
        instance.addMasteryPoint(owner, 0.1D);
        if (owner.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, owner.getX(), owner.getY() + owner.getBbHeight() * 0.5D,
                owner.getZ(), 14, 0.35D, 0.55D, 0.35D, 0.06D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.5D,
                attacker.getZ(), 14, 0.35D, 0.55D, 0.35D, 0.06D);
        }
    }

    /**
     * Does nothing if the owner lacks the energy for this mode; otherwise hits every living,
     * non-protected entity within a sphere of the configured radius, using the inflated box as a
     * coarse filter and squared distance for the exact check.
     */
    private void activateVoiceOfTheAbyss(ManasSkillInstance instance, LivingEntity owner) {
        if (EnergyHelper.isOutOfEnergy(owner, instance, VOICE_OF_THE_ABYSS_MODE)) {
            return;
        }
        MisariaConfig.DeathBalance balance = MisariaConfig.VALUES.death;
        double radius = balance.voiceRadius.get();
        AABB area = owner.getBoundingBox().inflate(radius);
        int affected = 0;
        DamageSource voiceDamage = createSource(instance, owner, DamageTypes.MAGIC, VOICE_OF_THE_ABYSS_MODE);
        for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class, area,
            entity -> entity.isAlive() && entity.distanceToSqr(owner) <= radius * radius
                && !MisariaAllyHelper.isProtected(owner, entity))) {
            AbilityInterruptionService.interrupt(target);
            // Anti-skill lasts at least 20 ticks even if the stun setting is 0, and it and
            // anti-regeneration land even on targets that block crowd control.
            DeathPathSupport.addSourcedEffect(target, owner, instance, VOICE_OF_THE_ABYSS_MODE,
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                Math.max(20, balance.voiceStunSeconds.get() * 20), 0, true, true);
            DeathPathSupport.addSourcedEffect(target, owner, instance, VOICE_OF_THE_ABYSS_MODE,
                MisariaMobEffects.ANTI_REGENERATION,
                balance.voiceAntiRegenerationSeconds.get() * 20, 0, true, true);
            // Disarm, paralysis, confusion and fear are skipped for crowd-control-immune targets;
            // disarming additionally requires the server rule for whether players or non-players
            // may drop items.
            if (!FightingGodHooks.blocksCrowdControl(target)) {
                if (ServerBalanceConfig.mayDropRandolphItems(target instanceof Player)) {
                    DeathPathSupport.disarmHands(target);
                }
                DeathPathSupport.addSourcedEffect(target, owner, instance, VOICE_OF_THE_ABYSS_MODE,
                    TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), balance.voiceStunSeconds.get() * 20, 0,
                    true, true);
                DeathPathSupport.addSourcedEffect(target, owner, instance, VOICE_OF_THE_ABYSS_MODE,
                    TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION), balance.voiceConfusionSeconds.get() * 20, 0,
                    true, true);
                // The config fear level is 1-based while the effect amplifier is 0-based; level 3
                // becomes amplifier 2, and levels of 0 or 1 both become 0.
                DeathPathSupport.addSourcedEffect(target, owner, instance, VOICE_OF_THE_ABYSS_MODE,
                    TensuraMobEffects.getReference(TensuraMobEffects.FEAR), balance.voiceFearSeconds.get() * 20,
                    Math.max(0, balance.voiceFearLevel.get() - 1), true, true);
            }
            // Resetting hurt-immunity frames lets the shout's damage land in full even on a target
            // hit moments before.
            target.invulnerableTime = 0;
            target.hurt(voiceDamage, (float) (instance.isMastered(owner)
                ? balance.voiceDamageMastered.get()
                : balance.voiceDamage.get()).doubleValue());
            affected++;
        }
        // The cooldown is set even when no target was found, but mastery is only gained if at
        // least one entity was affected.
        instance.setCoolDown(instance.isMastered(owner)
            ? balance.voiceCooldownMasteredSeconds.get()
            : balance.voiceCooldownSeconds.get(), VOICE_OF_THE_ABYSS_MODE);
        if (affected > 0) {
            instance.addMasteryPoint(owner);
        }
        instance.markDirty();
        owner.level().playSound(null, owner.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS,
            2.0F, 0.65F);
        if (owner.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, owner.getX(), owner.getY() + owner.getBbHeight() * 0.5D,
                owner.getZ(), 70, radius * 0.35D, 1.5D, radius * 0.35D, 0.08D);
        }
    }

    /**
     * Flips the stored flag and plays an on or off sound; switching on pulses the aura immediately
     * instead of waiting for the next interval tick.
     */
    private void toggleRequiem(ManasSkillInstance instance, LivingEntity owner) {
        boolean active = !instance.getOrCreateTag().getBoolean(REQUIEM_ACTIVE);
        instance.getOrCreateTag().putBoolean(REQUIEM_ACTIVE, active);
        instance.markDirty();
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), active
            ? SoundEvents.WITHER_AMBIENT : SoundEvents.WITHER_DEATH, ABILITY_SOUND, active ? 0.65F : 0.4F,
            active ? 0.65F : 1.4F);
        if (active) {
            tickRequiem(instance, owner);
        }
    }

    /**
     * Each pulse records exposure per target with the mastered or unmastered growth interval and
     * applies effects at the stack count DeathPathSupport.recordRequiemExposure returns, so
     * effects scale with how long a target has stayed in range.
     */
    private void tickRequiem(ManasSkillInstance instance, LivingEntity owner) {
        long now = owner.level().getGameTime();
        double radius = MisariaConfig.VALUES.death.requiemRadius.get();
        AABB area = owner.getBoundingBox().inflate(radius);
        int affected = 0;
        for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class, area,
            entity -> entity.isAlive() && entity.distanceToSqr(owner) <= radius * radius
                && !MisariaAllyHelper.isProtected(owner, entity))) {
            long growthInterval = instance.isMastered(owner)
                ? MisariaConfig.VALUES.death.requiemGrowthIntervalMasteredTicks.get()
                : MisariaConfig.VALUES.death.requiemGrowthIntervalTicks.get();
            int stacks = DeathPathSupport.recordRequiemExposure(target, owner, now, growthInterval);
            DeathPathSupport.applyRequiemEffects(target, owner, instance, stacks);
            affected++;
        }
        // Mastery is granted only on pulses that land on a tick divisible by 100; with a 20-tick
        // interval that is every fifth pulse, while the instant pulse from toggling qualifies only
        // by chance.
        if (affected > 0 && owner.tickCount % 100 == 0) {
            instance.addMasteryPoint(owner, 0.1D);
        }
        if (owner.level() instanceof ServerLevel level && affected > 0 && owner.tickCount % 20 == 0) {
            level.sendParticles(ParticleTypes.SOUL, owner.getX(), owner.getY() + 0.2D, owner.getZ(), 8,
                radius * 0.35D, 0.25D, radius * 0.35D, 0.015D);
        }
    }

    private void activatePhantomDance(ManasSkillInstance instance, LivingEntity owner) {
        if (EnergyHelper.isOutOfEnergy(owner, instance, PHANTOM_DANCE_MODE)) {
            return;
        }
        // Stores an absolute end tick; for example at game time 1000 with an 8 second duration the
        // stance lasts until tick 1160. The multiplication uses long arithmetic.
        instance.getOrCreateTag().putLong(
            PHANTOM_DANCE_UNTIL,
            owner.level().getGameTime()
                + MisariaConfig.VALUES.death.phantomDanceDurationSeconds.get() * 20L
        );
        instance.setCoolDown(instance.isMastered(owner)
            ? MisariaConfig.VALUES.death.phantomDanceCooldownMasteredSeconds.get()
            : MisariaConfig.VALUES.death.phantomDanceCooldownSeconds.get(), PHANTOM_DANCE_MODE);
        instance.addMasteryPoint(owner);
        instance.markDirty();
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
            SoundEvents.ILLUSIONER_MIRROR_MOVE, ABILITY_SOUND, 0.9F, 1.2F);
        if (owner.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, owner.getX(), owner.getY() + owner.getBbHeight() * 0.5D,
                owner.getZ(), 42, owner.getBbWidth() * 0.7D, owner.getBbHeight() * 0.5D, owner.getBbWidth() * 0.7D, 0.08D);
        }
    }

    /**
     * Ignores instances of other skills, self-kills and victims that are not dying. The health
     * pool grows by the larger of the configured minimum and 1% of the victim's max health, capped
     * at base health times the baseline cap; the magicule pool grows by the victim's maximum EP
     * times the mastered or unmastered fraction and has no cap.
     */
    public static void recordDeathsFeastKill(ManasSkillInstance instance, LivingEntity owner, LivingEntity victim) {
        if (!(instance.getSkill() instanceof DeathGodSkill skill) || victim == owner || !victim.isDeadOrDying()) {
            return;
        }
        skill.initializeFeast(instance, owner, false);
        CompoundTag tag = instance.getOrCreateTag();
        double baseHealth = Math.max(1.0D, tag.getDouble(FEAST_BASE_HEALTH));
        double cap = MisariaConfig.VALUES.deathFeastBaselineCap.get();
        // Example: base health 20 and cap 3 give a ceiling of 60; with pool 10, a victim with 500
        // max health adds max(minimum, 5), so 15 if the minimum is below 5; a pool of 58 would
        // stop at 60.
        double healthPool = Math.min(baseHealth * cap, tag.getDouble(FEAST_HEALTH_POOL)
            + Math.max(MisariaConfig.VALUES.death.feastMinimumHealthGain.get(), victim.getMaxHealth() * 0.01D));
        double epFraction = instance.isMastered(owner)
            ? MisariaConfig.VALUES.death.feastMagiculeFractionMastered.get()
            : MisariaConfig.VALUES.death.feastMagiculeFraction.get();
        double magiculePool = tag.getDouble(FEAST_MAGICULE_POOL) + EpQueries.maximum(victim) * epFraction;
        tag.putDouble(FEAST_HEALTH_POOL, healthPool);
        tag.putDouble(FEAST_MAGICULE_POOL, magiculePool);
        instance.markDirty();
        // Modifiers are reapplied at once so the new bonus takes effect without waiting for the
        // next tick.
        skill.applyFeast(instance, owner);
        skill.addMasteryPoint(instance, owner, 0.1D);
    }

    /**
     * Initialises the feast if not already done and reapplies the stored pools; the pools
     * themselves are left unchanged.
     */
    public static void resetDeathsFeast(ManasSkillInstance instance, LivingEntity owner) {
        if (instance.getSkill() instanceof DeathGodSkill skill) {
            skill.initializeFeast(instance, owner, false);
            skill.applyFeast(instance, owner);
        }
    }

    /**
     * Runs only once per instance unless force is set. The base values come from
     * DeathPathSupport.removeAndReadValue for each feast modifier, with health floored at 1 and
     * magicules at 0; existing pools are kept and missing ones start at 0.
     */
    private void initializeFeast(ManasSkillInstance instance, LivingEntity owner, boolean force) {
        CompoundTag tag = instance.getOrCreateTag();
        if (force || !tag.getBoolean(FEAST_INITIALIZED)) {
            double health = DeathPathSupport.removeAndReadValue(owner, Attributes.MAX_HEALTH, DeathPathSupport.FEAST_HEALTH);
            double magicules = DeathPathSupport.removeAndReadValue(owner, TensuraAttributes.MAX_MAGICULE, DeathPathSupport.FEAST_MAGICULES);
            tag.putDouble(FEAST_BASE_HEALTH, Math.max(1.0D, health));
            tag.putDouble(FEAST_BASE_MAGICULES, Math.max(0.0D, magicules));
            if (!tag.contains(FEAST_HEALTH_POOL)) {
                tag.putDouble(FEAST_HEALTH_POOL, 0.0D);
            }
            if (!tag.contains(FEAST_MAGICULE_POOL)) {
                tag.putDouble(FEAST_MAGICULE_POOL, 0.0D);
            }
            tag.putBoolean(FEAST_INITIALIZED, true);
            instance.markDirty();
        }
    }

    /**
     * Clamps the health pool to between 0 and base health times the current cap, so a stored pool
     * above a lowered cap is applied only up to the cap; the magicule pool is only floored at 0.
     */
    private void applyFeast(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(FEAST_INITIALIZED)) {
            initializeFeast(instance, owner, false);
        }
        double baseHealth = Math.max(1.0D, tag.getDouble(FEAST_BASE_HEALTH));
        double cap = MisariaConfig.VALUES.deathFeastBaselineCap.get();
        double healthPool = Math.min(baseHealth * cap, Math.max(0.0D, tag.getDouble(FEAST_HEALTH_POOL)));
        double magiculePool = Math.max(0.0D, tag.getDouble(FEAST_MAGICULE_POOL));
        DeathPathSupport.applyFeastModifiers(owner, healthPool, magiculePool);
    }

    /**
     * Also checks the server config, so a disabled requiem reads as inactive even before fastTick
     * has cleared the flag; a null instance reads as false.
     */
    public static boolean isRequiemActive(ManasSkillInstance instance) {
        return instance != null
            && ServerBalanceConfig.mayActivate(instance.getSkillId(), REQUIEM_AURA_MODE)
            && instance.getOrCreateTag().getBoolean(REQUIEM_ACTIVE);
    }

    /**
     * Static form of isPhantomDanceActive for callers holding only an instance; null instances and
     * other skills read as false.
     */
    public static boolean hasActivePhantomDance(ManasSkillInstance instance, LivingEntity owner) {
        return instance != null && instance.getSkill() instanceof DeathGodSkill
            && owner.level().getGameTime() < instance.getOrCreateTag().getLong(PHANTOM_DANCE_UNTIL);
    }

    /**
     * Returns the stored pool floored at 0 but not clamped to the cap that applyFeast uses, so it
     * can exceed the health bonus actually applied.
     */
    public static double getDeathsFeastHealthBonus(ManasSkillInstance instance) {
        return instance == null ? 0.0D : Math.max(0.0D, instance.getOrCreateTag().getDouble(FEAST_HEALTH_POOL));
    }

    public static double getDeathsFeastMagiculeBonus(ManasSkillInstance instance) {
        return instance == null ? 0.0D : Math.max(0.0D, instance.getOrCreateTag().getDouble(FEAST_MAGICULE_POOL));
    }
}
