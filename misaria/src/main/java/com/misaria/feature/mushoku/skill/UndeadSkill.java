/*
 * Implements a unique skill with two pressable modes, a targeted thrust and a timed concealment,
 * plus a toggled speed passive and defensive dodges. onPressed routes by mode to
 * activateMirageThrust or activateAuraConcealment. Concealment state lives in the instance tag: a
 * deadline, the owner's prior silence, invisibility and effect flags, and an ownership marker.
 * fastTick refreshes that state each tick, and endConcealment restores it. A thrust made while
 * concealed records a bleed in a static map keyed by target UUID, which tickMirageBleed pulses
 * once a second. When the owner also has the death god skill, most hooks here step aside through
 * isSuperseded.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class UndeadSkill extends Skill {
    public static final int MIRAGE_THRUST_MODE = 0;
    public static final int AURA_CONCEALMENT_MODE = 1;
    /**
     * Used as the mode argument to createSource for thrust and bleed damage. It lies outside the
     * 0..1 range of real modes.
     */
    protected static final int INTERNAL_MIRAGE_DAMAGE_MODE = 90;
    /**
     * Holds a game-time tick deadline in the instance tag. A missing key reads as 0, which both
     * fastTick and the thrust treat as not concealed.
     */
    protected static final String CONCEALED_UNTIL = "misaria_undead_concealed_until";

    private static final String WAS_SILENT = "misaria_undead_was_silent";
    private static final String WAS_INVISIBLE = "misaria_undead_was_invisible";
    private static final String HAD_INVISIBILITY = "misaria_undead_had_invisibility";
    private static final String HAD_CONCEALMENT = "misaria_undead_had_concealment";
    /**
     * Marks that this skill started the current concealment. endConcealment returns early without
     * it, so calling it twice or when nothing is active does nothing.
     */
    private static final String CONCEALMENT_OWNED = "misaria_undead_concealment_owned";
    /**
     * Shared across every instance and owner, keyed by target UUID, so each target carries at most
     * one bleed. A new concealed thrust on the same target replaces the old bleed.
     */
    private static final Map<UUID, MirageBleedState> ACTIVE_MIRAGE_BLEEDS = new ConcurrentHashMap<>();

    public UndeadSkill() {
        this(Skill.SkillType.UNIQUE);
    }

    protected UndeadSkill(Skill.SkillType type) {
        super(type);
        // Runs from every constructor, including the one subclasses use.
        DeathPathEvents.installSkillGuards();
    }

    public int getMaxMastery() {
        return 100;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/undead.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions. Forward from mode 1 gives 2 floorMod 2 = 0, and reverse from
        // mode 0 gives -1 floorMod 2 = 1.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case AURA_CONCEALMENT_MODE -> "undead.aura_concealment";
            // Covers mode 0 and any out-of-range value.
            default -> "undead.mirage_thrust";
        };
    }

    @Override
    public double getAuraCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        boolean mastered = instance.isMastered(owner);
        double cost = switch (mode) {
            case MIRAGE_THRUST_MODE -> mastered
                    ? MisariaConfig.VALUES.death.uniqueMirageAuraCostMastered.get()
                    : MisariaConfig.VALUES.death.uniqueMirageAuraCost.get();
            case AURA_CONCEALMENT_MODE -> mastered
                    ? MisariaConfig.VALUES.death.uniqueConcealmentAuraCostMastered.get()
                    : MisariaConfig.VALUES.death.uniqueConcealmentAuraCost.get();
            default -> 0.0D;
        };
        // The mastered or unmastered base cost is passed through MisariaConfig.auraCost together
        // with the skill id; modes other than 0 and 1 start from 0.
        return MisariaConfig.auraCost(cost, instance.getSkillId());
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity owner) { return true; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity owner) { return true; }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Hides the cooldown display for modes outside 0..1, such as the internal damage mode 90.
        return mode >= 0 && mode < getModes(instance) && super.shouldShowCoolDown(instance, owner, mode);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity owner) {
        super.onLearnSkill(instance, owner);
        applyPassives(instance, owner);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity owner) {
        super.onSkillMastered(instance, owner);
        applyPassives(instance, owner);
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        applyPassives(instance, owner);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {
        // While superseded, the phantom rhythm belongs to the higher skill and is left in place.
        if (!isSuperseded(owner))
            DeathPathSupport.removePhantomRhythm(owner);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        // Ends concealment and removes the effects it added, without starting a cooldown. It then
        // drops every bleed this owner caused.
        endConcealment(instance, owner, true, false);
        ACTIVE_MIRAGE_BLEEDS.entrySet().removeIf(entry -> entry.getValue().owner.equals(owner.getUUID()));
        if (!DeathPathSupport.hasDeathGod(owner))
            DeathPathSupport.removePhantomRhythm(owner);
        super.onForgetSkill(instance, owner);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity owner) {
        // Passives are reapplied every tick unless superseded. fastTick still runs so that an
        // active concealment can expire.
        if (!isSuperseded(owner))
            applyPassives(instance, owner);
        fastTick(instance, owner);
    }

    public void fastTick(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level().isClientSide)
            return;
        long until = instance.getOrCreateTag().getLong(CONCEALED_UNTIL);
        // A deadline of zero or below means no concealment is active, so nothing is refreshed.
        if (until <= 0L)
            return;
        // Death or reaching the deadline ends concealment, restores prior state and starts the
        // cooldown.
        if (!owner.isAlive() || owner.level().getGameTime() >= until) {
            endConcealment(instance, owner, true, true);
            return;
        }
        owner.setSilent(true);
        owner.setInvisible(true);
        // Short refreshes keep both effects up for as long as concealment lasts.
        DeathPathSupport.addSourcedEffect(owner, owner, instance, AURA_CONCEALMENT_MODE,
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), 12, 255, false, false);
        owner.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 12, 0, false, false, false));
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int activeMode) {
        // Runs on the server only, and the cooldown is checked per mode, so one mode cooling down
        // does not block the other.
        if (owner.level().isClientSide || instance.onCoolDown(activeMode))
            return;
        switch (activeMode) {
            case MIRAGE_THRUST_MODE -> activateMirageThrust(instance, owner, activeMode);
            case AURA_CONCEALMENT_MODE -> activateAuraConcealment(instance, owner, activeMode);
            default -> {
            }
        }
    }

    public boolean onBeingTargeted(ManasSkillInstance instance, Changeable<LivingEntity> target,
                                   LivingEntity targetingEntity) {
        return true;
    }

    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity owner, DamageSource source,
                                  float amount) {
        // When superseded, damage is allowed here so the higher skill decides.
        if (isSuperseded(owner))
            return true;
        // Phantom dance cancels every damage source. The base isPhantomDanceActive always returns
        // false, so only subclasses reach this branch.
        if (isPhantomDanceActive(instance, owner)) {
            if (source.getEntity() instanceof LivingEntity attacker)
                onPhantomDanceEvade(instance, owner, attacker);
            return false;
        }
        // The dodge roll is reached only when toggled and the source is Tensura magic that is
        // neither tagged as a projectile nor delivered by a Projectile entity.
        if (!instance.isToggled() || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.getDirectEntity() instanceof Projectile || !TensuraDamageHelper.isTensuraMagic(source)) {
            return true;
        }
        // nextFloat is in [0,1), so a configured chance of 0.25 dodges about a quarter of the
        // time. A chance of 1 or more always dodges, and 0 or less never does. Each dodge grants a
        // mastery point.
        if (owner.getRandom().nextFloat()
                < MisariaConfig.VALUES.death.projectileAndMagicDodgeChance.get().floatValue()) {
            instance.addMasteryPoint(owner);
            return false;
        }
        return true;
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity owner, EntityHitResult hitResult,
                                Projectile projectile, Changeable<ProjectileDeflection> deflection,
                                Changeable<EntityEvents.ProjectileHitResult> result) {
        if (isSuperseded(owner))
            return;
        if (isPhantomDanceActive(instance, owner)) {
            if (projectile.getOwner() instanceof LivingEntity attacker)
                onPhantomDanceEvade(instance, owner, attacker);
            // During phantom dance the projectile is neither deflected nor counted as a hit and
            // simply passes on.
            deflection.set(ProjectileDeflection.NONE);
            result.set(EntityEvents.ProjectileHitResult.PASS);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        return true;
    }

    protected double phantomSpeedBonus(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
                ? MisariaConfig.VALUES.death.uniqueSpeedBonusMastered.get()
                : MisariaConfig.VALUES.death.uniqueSpeedBonus.get();
    }
    protected int mirageCooldown(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
                ? MisariaConfig.VALUES.death.uniqueMirageCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.death.uniqueMirageCooldownSeconds.get();
    }
    protected int concealmentCooldown(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
                ? MisariaConfig.VALUES.death.uniqueConcealmentCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.death.uniqueConcealmentCooldownSeconds.get();
    }
    protected int concealmentDuration(ManasSkillInstance instance, LivingEntity owner) {
        // Converts seconds to ticks; a configured 10 seconds gives 200 ticks.
        return MisariaConfig.VALUES.death.uniqueConcealmentDurationSeconds.get() * 20;
    }
    protected float mirageBaseDamage(ManasSkillInstance instance, LivingEntity owner) {
        return MisariaConfig.VALUES.death.uniqueMirageDamage.get().floatValue();
    }
    protected double mirageWeaponMultiplier(ManasSkillInstance instance, LivingEntity owner) {
        return MisariaConfig.VALUES.death.uniqueMirageWeaponMultiplier.get();
    }

    protected float mirageBleedDamage(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
                ? MisariaConfig.VALUES.death.uniqueMirageBleedDamageMastered.get().floatValue()
                : MisariaConfig.VALUES.death.uniqueMirageBleedDamage.get().floatValue();
    }

    protected void activateMirageThrust(ManasSkillInstance instance, LivingEntity owner, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                owner, MisariaConfig.VALUES.death.mirageRange.get(), true, false);
        // The energy check comes last, so it is only reached once a valid, unprotected target
        // other than the owner has been found.
        if (target == null || target == owner || MisariaAllyHelper.isProtected(owner, target)
                || EnergyHelper.isOutOfEnergy(owner, instance, mode)) {
            return;
        }
        // Striking from concealment adds bonus damage, longer confusion and a bleed.
        boolean concealed = owner.level().getGameTime() < instance.getOrCreateTag().getLong(CONCEALED_UNTIL);
        // The larger of base damage and scaled attack damage is used, plus a flat bonus when
        // concealed. With base 6, attack 8 and multiplier 1.5 this gives max(6, 12) = 12, or 16
        // with a concealed bonus of 4.
        float thrustDamage = Math.max(mirageBaseDamage(instance, owner),
                (float) (owner.getAttributeValue(Attributes.ATTACK_DAMAGE) * mirageWeaponMultiplier(instance, owner)))
                + (concealed ? MisariaConfig.VALUES.death.concealedMirageBonusDamage.get().floatValue() : 0.0F);
        // Clears hurt immunity so the thrust is not swallowed by a recent hit.
        target.invulnerableTime = 0;
        DamageSource thrustSource = createSource(instance, owner, DamageTypes.PLAYER_ATTACK, INTERNAL_MIRAGE_DAMAGE_MODE);
        boolean hit = target.hurt(thrustSource, thrustDamage);
        // Cooldown, mastery and effects apply only when hurt succeeds, so a blocked thrust costs
        // no cooldown.
        if (hit) {
            // Confusion lasts the base seconds plus the concealed extra, times 20. For example, 3
            // + 2 seconds gives 100 ticks.
            DeathPathSupport.addSourcedEffect(target, owner, instance, mode,
                    TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                    (MisariaConfig.VALUES.death.mirageConfusionSeconds.get()
                            + (concealed ? MisariaConfig.VALUES.death.concealedMirageExtraConfusionSeconds.get() : 0)) * 20,
                    0, true, true);
            if (concealed) {
                // The bleed stores the thrust's own damage source and ends bleedSeconds later. Its
                // first pulse is due one second after the hit.
                ACTIVE_MIRAGE_BLEEDS.put(target.getUUID(), new MirageBleedState(
                        owner.getUUID(), thrustSource,
                        owner.level().getGameTime() + MisariaConfig.VALUES.death.concealedMirageBleedSeconds.get() * 20L,
                        owner.level().getGameTime() + 20L, mirageBleedDamage(instance, owner)));
            }
            instance.setCoolDown(mirageCooldown(instance, owner), mode);
            instance.addMasteryPoint(owner);
            instance.markDirty();
            owner.swing(InteractionHand.MAIN_HAND, true);
            owner.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.TRIDENT_THROW, ABILITY_SOUND, 0.9F, 1.65F);
            if (owner.level() instanceof ServerLevel level)
                spawnMirageTrail(level, owner, target);
        }
    }

    protected void activateAuraConcealment(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Pressing again while concealment is active ends it early and starts the cooldown.
        if (instance.getOrCreateTag().getBoolean(CONCEALMENT_OWNED)) {
            endConcealment(instance, owner, true, true);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode))
            return;
        CompoundTag tag = instance.getOrCreateTag();
        // Snapshots the owner's prior state before anything is changed, so endConcealment can
        // restore only what this skill altered.
        tag.putBoolean(WAS_SILENT, owner.isSilent());
        tag.putBoolean(WAS_INVISIBLE, owner.isInvisible());
        tag.putBoolean(HAD_INVISIBILITY, owner.hasEffect(MobEffects.INVISIBILITY));
        tag.putBoolean(HAD_CONCEALMENT,
                owner.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT)));
        tag.putBoolean(CONCEALMENT_OWNED, true);
        int duration = concealmentDuration(instance, owner);
        // The deadline is an absolute game time. At tick 1000 with a 200-tick duration,
        // concealment ends at 1200.
        tag.putLong(CONCEALED_UNTIL, owner.level().getGameTime() + duration);
        owner.setSilent(true);
        owner.setInvisible(true);
        DeathPathSupport.addSourcedEffect(owner, owner, instance, mode,
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), duration, 255, false, false);
        owner.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration, 0, false, false, false));
        instance.addMasteryPoint(owner);
        instance.markDirty();
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, ABILITY_SOUND, 0.65F, 0.55F);
        if (owner.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SMOKE, owner.getX(), owner.getY() + owner.getBbHeight() * 0.5,
                    owner.getZ(), 26, owner.getBbWidth() * 0.5, owner.getBbHeight() * 0.4,
                    owner.getBbWidth() * 0.5, 0.025D);
        }
    }

    /**
     * removeOwnedEffects controls whether added effects and invisibility are stripped.
     * beginCooldown controls whether the concealment mode's cooldown starts.
     */
    protected void endConcealment(ManasSkillInstance instance, LivingEntity owner,
                                  boolean removeOwnedEffects, boolean beginCooldown) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(CONCEALMENT_OWNED))
            return;
        // Saved values are read before their keys are removed. Missing keys read as false.
        boolean wasSilent = tag.getBoolean(WAS_SILENT);
        boolean wasInvisible = tag.getBoolean(WAS_INVISIBLE);
        boolean hadInvisibility = tag.getBoolean(HAD_INVISIBILITY);
        boolean hadConcealment = tag.getBoolean(HAD_CONCEALMENT);
        tag.remove(CONCEALED_UNTIL);
        tag.remove(WAS_SILENT);
        tag.remove(WAS_INVISIBLE);
        tag.remove(HAD_INVISIBILITY);
        tag.remove(HAD_CONCEALMENT);
        tag.remove(CONCEALMENT_OWNED);
        // Restore only the state this skill saved. Vanilla invisibility and
        // Tensura's presence concealment are restored separately.
        owner.setSilent(wasSilent);
        if (removeOwnedEffects) {
            // Presence concealment is removed only if the owner lacked it beforehand and the
            // current effect is sourced from this skill's concealment mode, so an effect from
            // elsewhere survives.
            if (!hadConcealment
                    && DeathPathSupport.isFamilyEffect(owner,
                            TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                            UndeadSkill.class, AURA_CONCEALMENT_MODE))
                owner.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
            if (!hadInvisibility)
                owner.removeEffect(MobEffects.INVISIBILITY);
            // When removeOwnedEffects is false, the invisible flag and effects stay, but silence
            // is still restored above.
            if (!wasInvisible)
                owner.setInvisible(false);
        }
        if (beginCooldown)
            instance.setCoolDown(concealmentCooldown(instance, owner), AURA_CONCEALMENT_MODE);
        instance.markDirty();
    }

    /**
     * Returns at once for targets with no bleed or on the client.
     */
    static void tickMirageBleed(LivingEntity target) {
        MirageBleedState bleed = ACTIVE_MIRAGE_BLEEDS.get(target.getUUID());
        if (bleed == null || target.level().isClientSide)
            return;
        long now = target.level().getGameTime();
        // Uses a strict comparison, so a pulse due exactly at until still fires. For a hit at tick
        // 1000 with 3 seconds of bleed, until is 1060 and pulses land at 1020, 1040 and 1060.
        if (!target.isAlive() || now > bleed.until) {
            ACTIVE_MIRAGE_BLEEDS.remove(target.getUUID());
            return;
        }
        if (now < bleed.nextPulse)
            return;
        // Advances from the scheduled time rather than now, keeping a steady 20-tick cadence.
        bleed.nextPulse += 20L;
        // Without this reset, immunity left from a recent hit could swallow the pulse.
        target.invulnerableTime = 0;
        target.hurt(bleed.source, bleed.damage);
        if (target.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(),
                    target.getY() + target.getBbHeight() * 0.6, target.getZ(), 7,
                    0.2D, 0.3D, 0.2D, 0.04D);
        }
    }

    /**
     * Empties bleeds for all targets at once.
     */
    static void clearTransientState() {
        ACTIVE_MIRAGE_BLEEDS.clear();
    }

    private static void spawnMirageTrail(ServerLevel level, LivingEntity owner, LivingEntity target) {
        Vec3 start = owner.getEyePosition();
        Vec3 end = target.getBoundingBox().getCenter();
        Vec3 line = end.subtract(start);
        // About three points per block, with at least four. A 5-block gap gives 15 samples, and
        // the loop draws 16 points including both ends.
        int samples = Math.max(4, (int) Math.ceil(line.length() * 3.0));
        for (int sample = 0; sample <= samples; sample++) {
            Vec3 point = start.add(line.scale((double) sample / samples));
            level.sendParticles(ParticleTypes.CLOUD, point.x, point.y, point.z, 1,
                    0.02D, 0.02D, 0.02D, 0.005D);
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(),
                target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                2, 0.15D, 0.2D, 0.15D, 0.0D);
    }

    /**
     * Extension points for subclasses; the base class never enters phantom dance and does nothing
     * on an evade.
     */
    protected boolean isPhantomDanceActive(ManasSkillInstance instance, LivingEntity owner) {
        return false;
    }

    protected void onPhantomDanceEvade(ManasSkillInstance instance, LivingEntity owner,
                                       LivingEntity attacker) {
    }

    protected final boolean isSuperseded(LivingEntity owner) {
        // DeathGodSkill and its subclasses are never superseded; any other instance yields once
        // the owner has the death god skill.
        return !(this instanceof DeathGodSkill) && DeathPathSupport.hasDeathGod(owner);
    }

    protected void applyPassives(ManasSkillInstance instance, LivingEntity owner) {
        // A toggled skill applies the rhythm with the mastered or unmastered speed bonus, and an
        // untoggled one removes it. A superseded one touches neither.
        if (!isSuperseded(owner) && instance.isToggled())
            DeathPathSupport.applyPhantomRhythm(owner, phantomSpeedBonus(instance, owner));
        else if (!isSuperseded(owner))
            DeathPathSupport.removePhantomRhythm(owner);
    }

    /**
     * Holds one pending bleed. Only nextPulse changes after creation.
     */
    private static final class MirageBleedState {
        /**
         * Checked by onForgetSkill to drop the bleeds a forgetting owner caused.
         */
        private final UUID owner;
        private final DamageSource source;
        private final long until;
        private final float damage;
        private long nextPulse;

        private MirageBleedState(UUID owner, DamageSource source, long until,
                                 long nextPulse, float damage) {
            this.owner = owner;
            this.source = source;
            this.until = until;
            this.nextPulse = nextPulse;
            this.damage = damage;
        }
    }
}
