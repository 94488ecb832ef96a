/*
 * Runs a two-mode skill, feint slash and kinetic counter, and keeps all of its runtime state in
 * the skill instance's NBT tag as absolute game-time deadlines plus a few saved flags. A key press
 * writes a deadline through activateFeintSlash or activateCounter. Each tick, tickFeint reapplies
 * invisibility and pulls mobs onto the decoy until the deadline passes, and endFeint then restores
 * the caster's earlier visibility. While the feint is open, onDamageEntity spends it on the first
 * direct physical hit for boosted damage. onBeingDamaged spends an open counter window to strike
 * the attacker back, and it also answers fall damage with false. When the instance's skill is a
 * NorthGodKalmanSkill, durations, windows and damage scale up.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.util.OwnedAttributeModifiers;
import com.misaria.util.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Trickster unique skill; its constructor also installs the {@link NorthSwordPathEvents} skill guards. */
public class TricksterSkill extends Skill {
    /**
     * Only modes 0 and 1 are selectable, since getModes returns 2. The values 89–91 lie outside
     * that range and are only passed to createSource to tag this skill's own hits.
     * shouldShowCoolDown never shows a cooldown for them.
     */
    protected static final int FEINT_SLASH_MODE = 0;
    protected static final int KINETIC_COUNTER_MODE = 1;
    protected static final int INTERNAL_FEINT_STRIKE_MODE = 90;
    protected static final int INTERNAL_COUNTER_THROW_MODE = 91;
    protected static final int INTERNAL_FEINT_DASH_MODE = 89;

    /**
     * Instance-tag keys. FEINT_UNTIL and COUNTER_UNTIL hold absolute game ticks, and a value at or
     * below the current time, including the 0 written on clearing, means inactive. The three
     * FEINT_WAS/HAD flags record the caster's visibility before the feint so that endFeint can
     * restore it.
     */
    private static final String FEINT_UNTIL = "trickster_feint_until";
    private static final String FEINT_DECOY = "trickster_feint_decoy";
    private static final String FEINT_WAS_INVISIBLE = "trickster_feint_was_invisible";
    private static final String FEINT_HAD_INVISIBILITY = "trickster_feint_had_invisibility";
    private static final String FEINT_HAD_CONCEALMENT = "trickster_feint_had_concealment";
    private static final String COUNTER_UNTIL = "trickster_counter_until";
    /**
     * Package-private rather than private, so code elsewhere in the package can read this key in a
     * clone's persistent data to recognise a feint decoy.
     */
    static final String FEINT_DECOY_MARKER = "misaria_trickster_feint_decoy";
    /**
     * Id of the knockback-resistance modifier. applyGravityAdaptation maintains it and
     * onForgetSkill removes it.
     */
    private static final ResourceLocation GRAVITY_KNOCKBACK = ResourceLocation.fromNamespaceAndPath("misaria", "trickster_gravity_knockback");

    public TricksterSkill() { this(Skill.SkillType.UNIQUE); }

    protected TricksterSkill(Skill.SkillType type) {
        super(type);
        NorthSwordPathEvents.installSkillGuards();
    }

    public int getMaxMastery() { return 100; }
    public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/trickster.png"); }
    public int getModes(ManasSkillInstance instance) { return 2; }
    /**
     * The floorMod keeps reverse cycling non-negative. With 2 modes, reverse from 0 gives
     * floorMod(-1, 2) = 1, where % would give -1. Forward from 1 gives (1 + 1) % 2 = 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int modes = this.getModes(instance);
        return reverse ? Math.floorMod(mode - 1, modes) : (mode + 1) % modes;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case FEINT_SLASH_MODE -> "trickster.feint_slash";
            case KINETIC_COUNTER_MODE -> "trickster.kinetic_counter_throw";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Any other mode, including the internal ones, costs 0.0 before MisariaConfig.auraCost
        // adjusts the value for this skill id.
        double cost = switch (mode) {
            case FEINT_SLASH_MODE -> MisariaConfig.VALUES.north.feintAuraCost.get();
            case KINETIC_COUNTER_MODE -> MisariaConfig.VALUES.north.counterAuraCost.get();
            default -> 0.0;
        };
        return MisariaConfig.auraCost(cost, instance.getSkillId());
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode >= 0 && mode < this.getModes(instance) && super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The knockback modifier is applied on both sides. The two skills are granted and fully
        // mastered only on the server.
        super.onLearnSkill(instance, entity);
        applyGravityAdaptation(entity);
        if (!entity.level().isClientSide) {
            SkillStorage skills = SkillAPI.getSkillsFrom(entity);
            grantAndMaster(skills, entity, ExtraSkills.GRAVITY_MANIPULATION.get());
            grantAndMaster(skills, entity, ResistanceSkills.PAIN_NULLIFICATION.get());
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Passing true kills any live decoy and restores visibility before the skill is dropped,
        // so no invisibility or decoy outlives it.
        this.endFeint(instance, entity, true);
        removeModifier(entity, Attributes.KNOCKBACK_RESISTANCE, GRAVITY_KNOCKBACK);
        super.onForgetSkill(instance, entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) { this.fastTick(instance, entity); }

    /**
     * canTick always returns true, so this runs every tick. Reconciling the modifier every tick
     * keeps it in step with the configured reduction.
     */
    public void fastTick(ManasSkillInstance instance, LivingEntity entity) {
        applyGravityAdaptation(entity);
        this.tickFeint(instance, entity);
    }

    public void clearRuntimeState(ManasSkillInstance instance, LivingEntity entity) {
        this.endFeint(instance, entity, true);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        // Nothing happens on the client or while the active mode is on cooldown. Modes other than
        // 0 and 1 fall through the switch without action.
        if (entity.level().isClientSide || instance.onCoolDown(activeMode)) return;
        switch (activeMode) {
            case FEINT_SLASH_MODE -> this.activateFeintSlash(instance, entity);
            case KINETIC_COUNTER_MODE -> this.activateCounter(instance, entity);
        }
    }

    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity user, DamageSource source, float amount) {
        // Fall damage is answered with false in every case, not only during a counter window, and
        // the fall distance is reset as well.
        if (source.is(DamageTypeTags.IS_FALL)) {
            user.resetFallDistance();
            return false;
        }
        long now = user.level().getGameTime();
        // The window stays unused and true is returned when it has expired or was never opened
        // (stored 0), when the damage is /kill or void damage, or when a protected ally caused it.
        if (now >= instance.getOrCreateTag().getLong(COUNTER_UNTIL)
                || source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || (source.getEntity() instanceof LivingEntity attacker && MisariaAllyHelper.isProtected(user, attacker))) {
            return true;
        }
        // The window is single-use. It is cleared before the counter runs, so a second hit in the
        // same tick window finds 0 and passes through. This happens even when the damage has no
        // living attacker, in which case the window is still spent and false is returned.
        instance.getOrCreateTag().putLong(COUNTER_UNTIL, 0L);
        instance.markDirty();

        if (source.getEntity() instanceof LivingEntity attacker && !MisariaAllyHelper.isProtected(user, attacker)) {
            // Resetting the attacker's invulnerability timer lets the counter land even if the
            // attacker was hurt moments ago.
            attacker.invulnerableTime = 0;
            DamageSource counter = createSource(instance, user, DamageTypes.PLAYER_ATTACK, INTERNAL_COUNTER_THROW_MODE);
            float fixed = MisariaConfig.VALUES.north.counterDamage.get().floatValue();
            // The counter deals the larger of the fixed config value and attack damage × scale.
            // Example: attack 8 on an unmastered plain Trickster gives 8 × 2.0 = 16, so a fixed
            // value of 20 wins. A mastered NorthGodKalmanSkill gives 8 × 3.5 = 28.
            float weaponScale = instance.getSkill() instanceof NorthGodKalmanSkill
                    ? (instance.isMastered(user) ? 3.5F : 3.0F)
                    : (instance.isMastered(user) ? 2.5F : 2.0F);
            attacker.hurt(counter, Math.max(fixed, (float) user.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) * weaponScale));
            // Crowd-control immunity from FightingGodHooks skips the launch and the debuffs, but
            // not the damage.
            if (!FightingGodHooks.blocksCrowdControl(attacker)) {
                net.minecraft.world.phys.Vec3 away = attacker.position().subtract(user.position());
                // If the attacker stands on the user's spot, the horizontal vector would normalize
                // to zero. In that case the attacker is pushed opposite the user's look direction.
                if (away.horizontalDistanceSqr() < 0.0001) away = user.getLookAngle().reverse();
                away = new net.minecraft.world.phys.Vec3(away.x, 0.0, away.z).normalize();
                // The attacker is thrown 1.7 upward and 0.55 outward. hurtMarked makes the new
                // velocity reach the client.
                attacker.setDeltaMovement(away.x * 0.55, 1.7, away.z * 0.55);
                attacker.hurtMarked = true;
                int fearAmplifier = instance.isMastered(user) ? 4 : 2;
                int fragilityAmplifier = instance.isMastered(user) ? 2 : 1;
                attacker.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION), 160, 0));
                attacker.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 120, fearAmplifier));
                attacker.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 160, fragilityAmplifier));
            }
        }

        // Mastery, the swing, the sound and the gold wave follow every consumed counter, with or
        // without a living attacker.
        instance.addMasteryPoint(user);
        user.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.REFLECTION.get(), ABILITY_SOUND, 1.2F, 0.8F);
        TensuraParticleHelper.spawnServerParticles(user.level(), TensuraParticleUtils.getGoldWave(1.0F, user.getBbWidth() * 5.0F, 0.0F, false),
                user.getX(), user.getY() + user.getBbHeight() * 0.5, user.getZ());
        return false;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Returning true leaves damage to protected allies untouched, without the Battlewill
        // multiplier or the feint bonus.
        if (MisariaAllyHelper.isProtected(user, target)) return true;
        // The Battlewill multiplier applies to any qualifying hit, direct or not, before the feint
        // checks below.
        this.applyBattlewillMultiplier(instance, user, source, damage);
        // The feint bonus needs a direct physical hit by the user. Hits carrying this skill's own
        // ability, such as the dash or counter damage, are excluded so they cannot spend the
        // feint.
        if (source.getDirectEntity() != user || !TensuraDamageHelper.isPhysicalAttack(source) || isOwnInternalSource(instance, source)) return true;
        long now = user.level().getGameTime();
        if (now >= instance.getOrCreateTag().getLong(FEINT_UNTIL)) return true;

        float minimum = (float) (instance.isMastered(user)
                ? MisariaConfig.VALUES.north.feintOpeningMinimumDamageMastered.get().doubleValue()
                : MisariaConfig.VALUES.north.feintOpeningMinimumDamage.get().doubleValue());
        float ultimateScale = instance.getSkill() instanceof NorthGodKalmanSkill
                ? (instance.isMastered(user) ? 1.6F : 1.35F)
                : 1.0F;
        // Example: a hit of 10 with an opening multiplier of 2.0 on a mastered NorthGodKalmanSkill
        // gives max(minimum × 1.6, 10 × 2.0 × 1.6 = 32). A weak hit is raised to the scaled
        // minimum.
        damage.set(
                Math.max(minimum * ultimateScale, damage.get()
                        * (float) MisariaConfig.VALUES.north.feintOpeningDamageMultiplier.get().doubleValue()
                        * ultimateScale)
        );
        // The opening hit bypasses dodge. The feint is then ended with its decoy, so each feint
        // boosts one hit only.
        if (source instanceof TensuraDamageSource ability) ability.tensura$setDodgeBypass();
        instance.addMasteryPoint(user);
        this.endFeint(instance, user, true);
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, ABILITY_SOUND, 1.0F, 1.25F);
        if (user.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 5, 0.35, 0.35, 0.35, 0.0);
        }
        return true;
    }

    /**
     * Protected hook that subclasses can override. It returns the configured mastered or
     * unmastered multiplier.
     */
    protected double battlewillMultiplier(ManasSkillInstance instance, LivingEntity user) {
        return instance.isMastered(user)
                ? MisariaConfig.VALUES.north.tricksterBattlewillMultiplierMastered.get()
                : MisariaConfig.VALUES.north.tricksterBattlewillMultiplier.get();
    }

    protected final void applyBattlewillMultiplier(ManasSkillInstance instance, LivingEntity user, DamageSource source, Changeable<Float> damage) {
        // The multiplier applies only when the damage source carries an ability instance whose
        // skill is a Battlewill. Plain hits return unchanged.
        if (!(source instanceof TensuraDamageSource ability)
                || ability.tensura$getAbilityInstance() == null
                || !(ability.tensura$getAbilityInstance().getSkill() instanceof Battlewill)) {
            return;
        }
        damage.set((float) (damage.get() * this.battlewillMultiplier(instance, user)));
    }

    /**
     * Identifies hits produced through createSource by this very skill, which compares the skill
     * objects by reference.
     */
    protected static boolean isOwnInternalSource(ManasSkillInstance instance, DamageSource source) {
        return source instanceof TensuraDamageSource ability
                && ability.tensura$getAbilityInstance() != null
                && ability.tensura$getAbilityInstance().getSkill() == instance.getSkill();
    }

    public static boolean isFeintInvisible(ManasSkillInstance instance, LivingEntity entity) {
        // True only while the current tick is below FEINT_UNTIL. A cleared value of 0 always gives
        // false.
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong(FEINT_UNTIL);
    }

    private void activateFeintSlash(ManasSkillInstance instance, LivingEntity entity) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, FEINT_SLASH_MODE)) return;
        // Any leftover feint is ended first. Otherwise the snapshot below would record the
        // previous feint's invisibility as the caster's own and keep it after this feint ends.
        this.endFeint(instance, entity, true);

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(FEINT_WAS_INVISIBLE, entity.isInvisible());
        tag.putBoolean(FEINT_HAD_INVISIBILITY, entity.hasEffect(MobEffects.INVISIBILITY));
        tag.putBoolean(FEINT_HAD_CONCEALMENT, entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT)));
        long now = entity.level().getGameTime();
        // The duration is in ticks. Example: a configured 3 seconds gives 60 ticks, which a
        // NorthGodKalmanSkill raises to 90 (×1.5) or, when mastered, to 120 (×2.0).
        int feintDuration = MisariaConfig.VALUES.north.feintDurationSeconds.get() * 20;
        if (instance.getSkill() instanceof NorthGodKalmanSkill) {
            feintDuration = Math.round(feintDuration * (instance.isMastered(entity) ? 2.0F : 1.5F));
        }
        tag.putLong(FEINT_UNTIL, now + feintDuration);

        Vec3 origin = entity.position();
        double decoyCapacity = Math.max(1.0, EnergyHelper.getMaxMagicule(entity));
        // Give the decoy an energy pool of at least 1, capped by the caster's maximum.
        CloneEntity decoy = BodyDoubleSkill.summonClone(instance, entity, entity.level(), decoyCapacity,
                Math.max(1.0, Math.min(decoyCapacity, TensuraEnergyAccess.getMagicule(entity))),
                CloneEntity.CopySkill.NONE, origin.add(0.0, 0.05, 0.0));
        // summonClone may return null. The feint then runs without a decoy, and no FEINT_DECOY key
        // is written.
        if (decoy != null) {
            decoy.getPersistentData().putBoolean(FEINT_DECOY_MARKER, true);
            // Static illusion decoy that lives for the feint's duration.
            decoy.setIllusion(true);
            decoy.setStatic(true);
            decoy.setLife(feintDuration);
            decoy.setNoAi(true);
            decoy.setHealth(decoy.getMaxHealth());
            decoy.deathTime = 0;
            // At least 20 ticks of invulnerability keep a fresh decoy from dying to hits in its
            // first second.
            decoy.invulnerableTime = Math.max(decoy.invulnerableTime, 20);
            // A player's decoy copies their skin and equipment.
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                decoy.setProfile(new net.minecraft.world.item.component.ResolvableProfile(player.getGameProfile()));
                decoy.copyEquipments(player);
            }
            tag.putUUID(FEINT_DECOY, decoy.getUUID());
        }
        // The three false flags make the effects ambient-free, particle-free and iconless, so
        // nothing shows the hidden caster.
        entity.setInvisible(true);
        entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, feintDuration, 0, false, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), feintDuration, 0, false, false, false));
        // The destination is found first and the crossed path is damaged from the pre-dash origin.
        // Only then does the caster teleport, because damageCrossedTargets needs both endpoints.
        Vec3 destination = findSafeDashPosition(entity, MisariaConfig.VALUES.north.feintDashDistance.get());
        damageCrossedTargets(instance, entity, origin, destination);
        moveToDashPosition(entity, destination);
        // Mobs are redirected right away, because tickFeint only repeats this from the next tick
        // on.
        redirectAggro(entity, decoy);

        instance.setCoolDown(instance.isMastered(entity)
                ? MisariaConfig.VALUES.north.feintCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.north.feintCooldownSeconds.get(), FEINT_SLASH_MODE);
        instance.markDirty();
        entity.level().playSound(null, origin.x, origin.y, origin.z, TensuraSoundEvents.GENERIC_SPLIT.get(), ABILITY_SOUND, 1.0F, 1.2F);
        if (entity.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.CLOUD, origin.x, origin.y + 0.8, origin.z, 18, 0.3, 0.5, 0.3, 0.04);
        }
    }

    private void activateCounter(ManasSkillInstance instance, LivingEntity entity) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, KINETIC_COUNTER_MODE)) return;
        // The window is configured ticks × 1, or ×2 / ×3 for an unmastered / mastered
        // NorthGodKalmanSkill. Example: 20 ticks becomes 60 when mastered. It starts at the press,
        // and onBeingDamaged checks it.
        instance.getOrCreateTag().putLong(COUNTER_UNTIL, entity.level().getGameTime()
                + (long) MisariaConfig.VALUES.north.counterWindowTicks.get() * (instance.getSkill() instanceof NorthGodKalmanSkill ? (instance.isMastered(entity) ? 3L : 2L) : 1L));
        instance.setCoolDown(instance.isMastered(entity)
                ? MisariaConfig.VALUES.north.counterCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.north.counterCooldownSeconds.get(), KINETIC_COUNTER_MODE);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), ABILITY_SOUND, 0.8F, 1.35F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 0.5, 12);
    }

    private void tickFeint(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long until = tag.getLong(FEINT_UNTIL);
        // A stored value of 0 or less means no feint is running.
        if (until <= 0L) return;
        // The feint ends when it expires or when the caster dies, whichever comes first.
        if (entity.level().getGameTime() >= until || !entity.isAlive()) {
            this.endFeint(instance, entity, true);
            return;
        }
        // The 10-tick effects are refreshed every tick, so they lapse shortly after ticking stops
        // instead of lasting the whole feint. The decoy is held still and mob targeting is
        // reasserted every tick.
        entity.setInvisible(true);
        entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 10, 0, false, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), 10, 0, false, false, false));
        CloneEntity decoy = getDecoy(instance, entity);
        if (decoy != null) {
            decoy.setDeltaMovement(Vec3.ZERO);
            redirectAggro(entity, decoy);
        }
    }

    private void endFeint(ManasSkillInstance instance, LivingEntity entity, boolean removeDecoy) {
        CompoundTag tag = instance.getOrCreateTag();
        // The early return makes the call cheap when nothing is active, which is why activation,
        // forgetting and clearRuntimeState can always call it.
        if (tag.getLong(FEINT_UNTIL) <= 0L && !tag.contains(FEINT_DECOY)) return;
        boolean wasInvisible = tag.getBoolean(FEINT_WAS_INVISIBLE);
        boolean hadInvisibility = tag.getBoolean(FEINT_HAD_INVISIBILITY);
        boolean hadConcealment = tag.getBoolean(FEINT_HAD_CONCEALMENT);
        tag.putLong(FEINT_UNTIL, 0L);
        tag.remove(FEINT_WAS_INVISIBLE);
        tag.remove(FEINT_HAD_INVISIBILITY);
        tag.remove(FEINT_HAD_CONCEALMENT);
        if (removeDecoy) {
            CloneEntity decoy = getDecoy(instance, entity);
            if (decoy != null && !decoy.isRemoved()) decoy.kill();
            tag.remove(FEINT_DECOY);
        }
        // Only effects and invisibility the caster did not already have before the feint are
        // removed, so prior invisibility survives. Missing flags read as false, so removal is the
        // default.
        if (!hadInvisibility) entity.removeEffect(MobEffects.INVISIBILITY);
        if (!hadConcealment) entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        if (!wasInvisible) entity.setInvisible(false);
        instance.markDirty();
    }

    private static CloneEntity getDecoy(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // The decoy can be resolved only on the server. An unloaded or non-CloneEntity UUID yields
        // null.
        if (!(owner.level() instanceof ServerLevel serverLevel) || !tag.contains(FEINT_DECOY)) return null;
        Entity entity = serverLevel.getEntity(tag.getUUID(FEINT_DECOY));
        return entity instanceof CloneEntity decoy ? decoy : null;
    }

    private static void redirectAggro(LivingEntity owner, CloneEntity decoy) {
        if (decoy == null || !decoy.isAlive()) return;
        // Every living, unprotected mob within 32 blocks of the decoy's box is made to target the
        // decoy and to treat it as its last attacker, even if that mob was targeting someone else.
        AABB range = decoy.getBoundingBox().inflate(32.0);
        for (Mob mob : decoy.level().getEntitiesOfClass(Mob.class, range, candidate -> candidate.isAlive()
                && candidate != decoy && !MisariaAllyHelper.isProtected(owner, candidate))) {
            mob.setTarget(decoy);
            mob.setLastHurtByMob(decoy);
        }
    }

    /** Steps along the horizontal look direction and returns the last position whose bounding box is free of collisions. */
    protected static Vec3 findSafeDashPosition(LivingEntity entity, double distance) {
        Vec3 look = entity.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal direction, so the caster stays in
        // place.
        if (horizontal.lengthSqr() < 1.0e-6) return entity.position();
        Vec3 direction = horizontal.normalize();
        Vec3 start = entity.position();
        Vec3 best = start;
        // The path is probed in 0.25-block steps. The 0.0001 tolerance includes an exact final
        // step, so a distance of 4 gives 16 probes.
        for (double travelled = 0.25; travelled <= distance + 0.0001; travelled += 0.25) {
            Vec3 candidate = start.add(direction.scale(travelled));
            AABB moved = entity.getBoundingBox().move(candidate.subtract(start));
            // The search stops at the first blocked probe, so the dash never passes through a wall
            // to open space beyond it.
            if (!entity.level().noCollision(entity, moved)) break;
            best = candidate;
        }
        return best;
    }

    /**
     * Shared dash helper for subclasses. It returns where the entity ended up, which is the start
     * position when the dash is blocked immediately.
     */
    protected static Vec3 dashSafely(LivingEntity entity, double distance) {
        Vec3 best = findSafeDashPosition(entity, distance);
        moveToDashPosition(entity, best);
        return best;
    }

    private static void moveToDashPosition(LivingEntity entity, Vec3 destination) {
        // Moves under 0.01 blocks skip the teleport. After a real move the fall distance is reset
        // so the jump does not count as a fall.
        if (destination.distanceToSqr(entity.position()) <= 1.0e-4) return;
        entity.teleportTo(destination.x, destination.y, destination.z);
        entity.resetFallDistance();
    }

    private void damageCrossedTargets(ManasSkillInstance instance, LivingEntity user, Vec3 start, Vec3 end) {
        if (start.distanceToSqr(end) < 1.0e-4) return;
        // This broad box around the dash segment only gathers candidates. The exact capsule test
        // follows in the filter.
        AABB path = new AABB(start, end).inflate(user.getBbWidth() * 0.5 + 0.8, 1.0, user.getBbWidth() * 0.5 + 0.8);
        float attack = (float) user.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        // The damage is the larger of the minimum and attack × weapon multiplier. A
        // NorthGodKalmanSkill then multiplies it by 1.5, or by 1.75 when mastered. Example: attack
        // 10 with a multiplier of 1.2 gives 12 if the minimum is lower, or 18 for an unmastered
        // NorthGodKalmanSkill.
        float damage = Math.max(
                (float) (instance.isMastered(user)
                        ? MisariaConfig.VALUES.north.feintCrossingMinimumDamageMastered.get().doubleValue()
                        : MisariaConfig.VALUES.north.feintCrossingMinimumDamage.get().doubleValue()),
                attack * (float) (instance.isMastered(user)
                        ? MisariaConfig.VALUES.north.feintCrossingWeaponMultiplierMastered.get().doubleValue()
                        : MisariaConfig.VALUES.north.feintCrossingWeaponMultiplier.get().doubleValue()));
        if (instance.getSkill() instanceof NorthGodKalmanSkill) damage *= instance.isMastered(user) ? 1.75F : 1.5F;
        // The internal dash mode marks this source as the skill's own, so onDamageEntity will not
        // let it spend the feint.
        DamageSource source = createSource(instance, user, DamageTypes.PLAYER_ATTACK, INTERNAL_FEINT_DASH_MODE);
        if (source instanceof TensuraDamageSource ability) ability.tensura$setDodgeBypass();
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, path, candidate -> candidate.isAlive()
                && !MisariaAllyHelper.isProtected(user, candidate)
                && distanceToSegmentSqr(candidate.getBoundingBox().getCenter(), start, end)
                <= Math.pow(candidate.getBbWidth() * 0.5 + 0.9, 2.0))) {
            // Each crossed target is hit once per dash, and its invulnerability is reset first so
            // recent damage cannot block the hit.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
        }
    }

    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        // A degenerate segment falls back to the plain distance from its start.
        if (lengthSqr < 1.0e-8) return point.distanceToSqr(start);
        // The projection is clamped to the segment's ends. Example: start (0,0,0), end (4,0,0),
        // point (6,1,0) gives 6/4, clamped to 1, so the distance is measured to (4,0,0): 4 + 1 =
        // 5.
        double projection = Math.max(0.0, Math.min(1.0, point.subtract(start).dot(segment) / lengthSqr));
        return point.distanceToSqr(start.add(segment.scale(projection)));
    }

    private static boolean grantAndMaster(Skills skills, LivingEntity owner, ManasSkill skill) {
        // The skill is force-granted, then raised to maximum mastery if it is below. The result is
        // true if either step changed anything.
        boolean changed = DragonKingSkill.forceGrantSkill(skills, owner, skill);
        ManasSkillInstance learned = skills.getSkill(skill).orElse(null);
        if (learned != null && learned.getMastery() < learned.getMaxMastery()) {
            learned.setMastery(learned.getMaxMastery());
            learned.markDirty();
            changed = true;
        }
        return changed;
    }

    private static void applyGravityAdaptation(LivingEntity entity) {
        // Keeps this skill's owned knockback-resistance modifier at the configured reduction,
        // added as a flat ADD_VALUE amount.
        OwnedAttributeModifiers.reconcile(entity, Attributes.KNOCKBACK_RESISTANCE, GRAVITY_KNOCKBACK, true,
                MisariaConfig.VALUES.north.knockbackReduction.get(), AttributeModifier.Operation.ADD_VALUE);
    }

    private static void removeModifier(LivingEntity entity, net.minecraft.core.Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // An entity without the attribute is skipped.
        if (instance != null) instance.removeModifier(id);
    }

}
