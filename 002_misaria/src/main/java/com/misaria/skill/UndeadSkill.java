/*
 * Runs a skill with two pressable modes. Mirage Thrust damages the entity the owner is looking at
 * and confuses it. When cast while concealed, it also queues a once-per-second bleed on that
 * target. Aura Concealment is a toggle that makes the owner silent and invisible for a configured
 * time. Before concealing, it stores the owner's earlier silent/invisible/effect state in the
 * instance tag so endConcealment can restore it. Ticking reapplies the Phantom Rhythm speed
 * passive unless a Death God skill supersedes this one, and fastTick keeps concealment refreshed
 * until the stored game time passes. Bleeds live in one static map keyed by target UUID and
 * advance only when tickMirageBleed is called for that target.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.util.MisariaAllyHelper;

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

/**
 * Unique skill with Mirage Thrust and Aura Concealment modes plus the Phantom Rhythm passive.
 */
public class UndeadSkill extends Skill {
    public static final int MIRAGE_THRUST_MODE = 0;
    public static final int AURA_CONCEALMENT_MODE = 1;

    /**
     * Mode number passed to createSource for thrust and bleed damage. It lies outside the real
     * modes 0 and 1, so shouldShowCoolDown rejects it.
     */
    protected static final int INTERNAL_MIRAGE_DAMAGE_MODE = 90;
    /**
     * Game tick at which concealment ends. A missing key reads as 0, which fastTick treats as not
     * concealed and onBeingTargeted treats as already expired.
     */
    protected static final String CONCEALED_UNTIL = "misaria_undead_concealed_until";
    /**
     * The WAS_/HAD_ keys snapshot the owner's state at activation, so endConcealment undoes only
     * what concealment itself changed.
     */
    private static final String WAS_SILENT = "misaria_undead_was_silent";
    private static final String WAS_INVISIBLE = "misaria_undead_was_invisible";
    private static final String HAD_INVISIBILITY = "misaria_undead_had_invisibility";
    private static final String HAD_CONCEALMENT = "misaria_undead_had_concealment";
    /**
     * Marks an active concealment. activateAuraConcealment uses it to toggle off, and
     * endConcealment does nothing without it.
     */
    private static final String CONCEALMENT_OWNED = "misaria_undead_concealment_owned";
    /**
     * Shared by every instance of the skill. Each target holds at most one bleed, so a second
     * concealed thrust on the same target replaces the first bleed's timer and damage.
     */
    private static final Map<UUID, MirageBleedState> ACTIVE_MIRAGE_BLEEDS = new ConcurrentHashMap<>();

    public UndeadSkill() {
        this(Skill.SkillType.UNIQUE);
    }

    protected UndeadSkill(Skill.SkillType type) {
        super(type);
        // Runs on every construction, including subclass constructions through this constructor.
        DeathPathEvents.installSkillGuards();
    }

    public int getMaxMastery() {
        return 100;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/undead.png");
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions. For example, mode 0 reversed gives floorMod(-1, 2) = 1, and
        // mode 1 forward gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case AURA_CONCEALMENT_MODE -> "undead.aura_concealment";
            default -> "undead.mirage_thrust";
        };
    }

    @Override
    public double getAuraCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        // Mastery selects the mastered config value per mode, and unknown modes cost 0. The base
        // cost is then passed through MisariaConfig.auraCost with this skill's id.
        boolean mastered = instance.isMastered(owner);
        double cost = switch (mode) {
            case MIRAGE_THRUST_MODE -> mastered ? MisariaConfig.VALUES.death.uniqueMirageAuraCostMastered.get()
                    : MisariaConfig.VALUES.death.uniqueMirageAuraCost.get();
            case AURA_CONCEALMENT_MODE -> mastered ? MisariaConfig.VALUES.death.uniqueConcealmentAuraCostMastered.get()
                    : MisariaConfig.VALUES.death.uniqueConcealmentAuraCost.get();
            default -> 0.0D;
        };
        return MisariaConfig.auraCost(cost, instance.getSkillId());
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity owner) {
        return true;
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Restricts the cooldown display to real modes, so the internal damage mode 90 never shows
        // one.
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

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        // Restores the owner's state without starting a cooldown. Then drops every bleed this
        // owner started and removes Phantom Rhythm unless a Death God still supplies it.
        endConcealment(instance, owner, true, false);
        ACTIVE_MIRAGE_BLEEDS.entrySet().removeIf(entry -> entry.getValue().owner.equals(owner.getUUID()));
        if (!DeathPathSupport.hasDeathGod(owner)) {
            DeathPathSupport.removePhantomRhythm(owner);
        }
        super.onForgetSkill(instance, owner);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity owner) {
        // A superseded skill stops refreshing the passive but still runs fastTick, so an active
        // concealment can still expire and be restored.
        if (!isSuperseded(owner)) {
            applyPassives(instance, owner);
        }
        fastTick(instance, owner);
    }

    /** Refreshes concealment while it lasts and ends it on expiry or death. */
    public void fastTick(ManasSkillInstance instance, LivingEntity owner) {
        // Works only on the server, and only while CONCEALED_UNTIL is set.
        if (owner.level().isClientSide) return;
        long until = instance.getOrCreateTag().getLong(CONCEALED_UNTIL);
        if (until <= 0L) return;
        // Death or reaching the stored tick ends concealment and starts the cooldown.
        if (!owner.isAlive() || owner.level().getGameTime() >= until) {
            endConcealment(instance, owner, true, true);
        } else {
            // Re-asserts the flags and 12-tick effects every tick, so they lapse shortly after
            // refreshing stops. Amplifier 255 is used for presence concealment.
            owner.setSilent(true);
            owner.setInvisible(true);
            DeathPathSupport.addSourcedEffect(owner, owner, instance, AURA_CONCEALMENT_MODE,
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), 12, 255, false, false);
            owner.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 12, 0, false, false, false));
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int activeMode) {
        // Each mode checks its own cooldown, and nothing happens on the client.
        if (owner.level().isClientSide || instance.onCoolDown(activeMode)) return;
        switch (activeMode) {
            case MIRAGE_THRUST_MODE -> activateMirageThrust(instance, owner, activeMode);
            case AURA_CONCEALMENT_MODE -> activateAuraConcealment(instance, owner, activeMode);
            default -> {
            }
        }
    }

    public boolean onBeingTargeted(ManasSkillInstance instance, Changeable<LivingEntity> target, LivingEntity targetingEntity) {
        // Returns false while the current tick is before CONCEALED_UNTIL, and true once it is
        // reached or when nothing is stored.
        return targetingEntity.level().getGameTime() >= instance.getOrCreateTag().getLong(CONCEALED_UNTIL);
    }

    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity owner, DamageSource source, float amount) {
        // Returning true lets the damage through. The false returns below are the evade and dodge
        // paths.
        if (isSuperseded(owner)) return true;
        if (isPhantomDanceActive(instance, owner)) {
            // The evade hook runs only when the source has a living attacker, but the hit is
            // cancelled either way.
            if (source.getEntity() instanceof LivingEntity attacker) onPhantomDanceEvade(instance, owner, attacker);
            return false;
        }
        // The random dodge applies only to Tensura magic that is neither tagged as a projectile
        // nor delivered by a Projectile entity. The roll is compared with the configured chance,
        // and a success grants mastery.
        if (!source.is(DamageTypeTags.IS_PROJECTILE) && !(source.getDirectEntity() instanceof Projectile)
                && TensuraDamageHelper.isTensuraMagic(source)
                && owner.getRandom().nextFloat() < MisariaConfig.VALUES.death.projectileAndMagicDodgeChance.get().floatValue()) {
            instance.addMasteryPoint(owner);
            return false;
        }
        return true;
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity owner, EntityHitResult hitResult,
                                Projectile projectile, Changeable<ProjectileDeflection> deflection,
                                Changeable<EntityEvents.ProjectileHitResult> result) {
        // Acts only while a subclass reports Phantom Dance active. It clears deflection and sets
        // the hit result to PASS for the projectile.
        if (isSuperseded(owner) || !isPhantomDanceActive(instance, owner)) return;
        if (projectile.getOwner() instanceof LivingEntity attacker) onPhantomDanceEvade(instance, owner, attacker);
        deflection.set(ProjectileDeflection.NONE);
        result.set(EntityEvents.ProjectileHitResult.PASS);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        return true;
    }

    protected double phantomSpeedBonus(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner) ? MisariaConfig.VALUES.death.uniqueSpeedBonusMastered.get()
                : MisariaConfig.VALUES.death.uniqueSpeedBonus.get();
    }

    protected int mirageCooldown(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner) ? MisariaConfig.VALUES.death.uniqueMirageCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.death.uniqueMirageCooldownSeconds.get();
    }

    protected int concealmentCooldown(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner) ? MisariaConfig.VALUES.death.uniqueConcealmentCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.death.uniqueConcealmentCooldownSeconds.get();
    }

    protected int concealmentDuration(ManasSkillInstance instance, LivingEntity owner) {
        // Converts config seconds to ticks. For example, 10 seconds gives 200 ticks.
        return MisariaConfig.VALUES.death.uniqueConcealmentDurationSeconds.get() * 20;
    }

    protected float mirageBaseDamage(ManasSkillInstance instance, LivingEntity owner) {
        return MisariaConfig.VALUES.death.uniqueMirageDamage.get().floatValue();
    }

    protected double mirageWeaponMultiplier(ManasSkillInstance instance, LivingEntity owner) {
        return MisariaConfig.VALUES.death.uniqueMirageWeaponMultiplier.get();
    }

    protected float mirageBleedDamage(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner) ? MisariaConfig.VALUES.death.uniqueMirageBleedDamageMastered.get().floatValue()
                : MisariaConfig.VALUES.death.uniqueMirageBleedDamage.get().floatValue();
    }

    protected void activateMirageThrust(ManasSkillInstance instance, LivingEntity owner, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, MisariaConfig.VALUES.death.mirageRange.get(), true, false);
        // Aborts without cooldown or mastery if there is no target, the owner targets itself, the
        // target is protected by the ally helper, or energy is insufficient.
        if (target == null || target == owner || MisariaAllyHelper.isProtected(owner, target) || EnergyHelper.isOutOfEnergy(owner, instance, mode)) return;
        boolean concealed = owner.level().getGameTime() < instance.getOrCreateTag().getLong(CONCEALED_UNTIL);
        // Takes the larger of base damage and attack × multiplier, then adds the concealed bonus.
        // For example, base 8, attack 10 and multiplier 1.5 give 15, and a bonus of 4 makes 19.
        float thrustDamage = Math.max(mirageBaseDamage(instance, owner), (float) (owner.getAttributeValue(Attributes.ATTACK_DAMAGE) * mirageWeaponMultiplier(instance, owner)))
                + (concealed ? MisariaConfig.VALUES.death.concealedMirageBonusDamage.get().floatValue() : 0.0F);
        // Clears hurt-invulnerability frames so a recent hit cannot absorb the thrust.
        target.invulnerableTime = 0;
        DamageSource thrustSource = createSource(instance, owner, DamageTypes.PLAYER_ATTACK, INTERNAL_MIRAGE_DAMAGE_MODE);
        // If hurt refuses the damage, the cast stops before confusion, bleed, cooldown or mastery.
        if (!target.hurt(thrustSource, thrustDamage)) return;
        DeathPathSupport.addSourcedEffect(target, owner, instance, mode, TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                (MisariaConfig.VALUES.death.mirageConfusionSeconds.get()
                        + (concealed ? MisariaConfig.VALUES.death.concealedMirageExtraConfusionSeconds.get() : 0)) * 20, 0, true, true);
        if (concealed) {
            // The bleed reuses the thrust's damage source, so pulses are attributed to the owner.
            // Its first pulse comes 20 ticks after the thrust.
            ACTIVE_MIRAGE_BLEEDS.put(target.getUUID(), new MirageBleedState(owner.getUUID(), thrustSource,
                    owner.level().getGameTime() + MisariaConfig.VALUES.death.concealedMirageBleedSeconds.get() * 20L,
                    owner.level().getGameTime() + 20L, mirageBleedDamage(instance, owner)));
        }
        instance.setCoolDown(mirageCooldown(instance, owner), mode);
        instance.addMasteryPoint(owner);
        instance.markDirty();
        owner.swing(InteractionHand.MAIN_HAND, true);
        owner.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.TRIDENT_THROW, ABILITY_SOUND, 0.9F, 1.65F);
        if (owner.level() instanceof ServerLevel level) spawnMirageTrail(level, owner, target);
    }

    protected void activateAuraConcealment(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // A second press while concealed ends it early and starts the cooldown.
        if (instance.getOrCreateTag().getBoolean(CONCEALMENT_OWNED)) {
            endConcealment(instance, owner, true, true);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // The snapshot must be taken before the flags and effects below change, or restoration
        // would read the concealed state.
        tag.putBoolean(WAS_SILENT, owner.isSilent());
        tag.putBoolean(WAS_INVISIBLE, owner.isInvisible());
        tag.putBoolean(HAD_INVISIBILITY, owner.hasEffect(MobEffects.INVISIBILITY));
        tag.putBoolean(HAD_CONCEALMENT, owner.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT)));
        tag.putBoolean(CONCEALMENT_OWNED, true);
        int duration = concealmentDuration(instance, owner);
        tag.putLong(CONCEALED_UNTIL, owner.level().getGameTime() + duration);
        owner.setSilent(true);
        owner.setInvisible(true);
        DeathPathSupport.addSourcedEffect(owner, owner, instance, mode, TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), duration, 255, false, false);
        owner.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration, 0, false, false, false));
        instance.addMasteryPoint(owner);
        instance.markDirty();
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.ENDERMAN_TELEPORT, ABILITY_SOUND, 0.65F, 0.55F);
        if (owner.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SMOKE, owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ(), 26, owner.getBbWidth() * 0.5, owner.getBbHeight() * 0.4, owner.getBbWidth() * 0.5, 0.025);
        }
    }

    protected void endConcealment(ManasSkillInstance instance, LivingEntity owner, boolean removeOwnedEffects, boolean beginCooldown) {
        CompoundTag tag = instance.getOrCreateTag();
        // Without the owned marker, this returns early, so a second call restores nothing twice.
        if (!tag.getBoolean(CONCEALMENT_OWNED)) return;
        boolean wasSilent = tag.getBoolean(WAS_SILENT);
        boolean wasInvisible = tag.getBoolean(WAS_INVISIBLE);
        boolean hadInvisibility = tag.getBoolean(HAD_INVISIBILITY);
        boolean hadConcealment = tag.getBoolean(HAD_CONCEALMENT);
        tag.remove(CONCEALED_UNTIL); tag.remove(WAS_SILENT); tag.remove(WAS_INVISIBLE);
        tag.remove(HAD_INVISIBILITY); tag.remove(HAD_CONCEALMENT); tag.remove(CONCEALMENT_OWNED);
        // Silence is always restored. Invisibility and effects are restored only when
        // removeOwnedEffects is true, which is every call in this class.
        owner.setSilent(wasSilent);
        if (removeOwnedEffects) {
            // Presence concealment is removed only if the owner lacked it before and
            // DeathPathSupport attributes it to this skill's concealment mode.
            if (!hadConcealment && DeathPathSupport.isFamilyEffect(owner, TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), UndeadSkill.class, AURA_CONCEALMENT_MODE)) {
                owner.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
            }
            if (!hadInvisibility) owner.removeEffect(MobEffects.INVISIBILITY);
            if (!wasInvisible) owner.setInvisible(false);
        }
        if (beginCooldown) instance.setCoolDown(concealmentCooldown(instance, owner), AURA_CONCEALMENT_MODE);
        instance.markDirty();
    }

    /**
     * Advances one target's bleed. For example, a thrust at tick 1000 with a 3-second bleed has
     * until 1060 and first pulse 1020, so it hits at 1020, 1040 and 1060, then is removed at 1061.
     */
    static void tickMirageBleed(LivingEntity target) {
        MirageBleedState bleed = ACTIVE_MIRAGE_BLEEDS.get(target.getUUID());
        if (bleed == null || target.level().isClientSide) return;
        long now = target.level().getGameTime();
        if (!target.isAlive() || now > bleed.until) {
            ACTIVE_MIRAGE_BLEEDS.remove(target.getUUID());
            return;
        }
        if (now < bleed.nextPulse) return;
        // Steps from the scheduled tick rather than from now, keeping a fixed 20-tick cadence.
        bleed.nextPulse += 20L;
        target.invulnerableTime = 0;
        target.hurt(bleed.source, bleed.damage);
        if (target.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 7, 0.2, 0.3, 0.2, 0.04);
        }
    }

    /**
     * Drops every pending bleed for all owners at once.
     */
    static void clearTransientState() {
        ACTIVE_MIRAGE_BLEEDS.clear();
    }

    private static void spawnMirageTrail(ServerLevel level, LivingEntity owner, LivingEntity target) {
        Vec3 start = owner.getEyePosition();
        Vec3 end = target.getBoundingBox().getCenter();
        Vec3 line = end.subtract(start);
        // Places about three particles per block, with at least four segments. For example, a
        // 5-block line gives ceil(15) = 15 segments, and the inclusive loop draws 16 points.
        int samples = Math.max(4, (int) Math.ceil(line.length() * 3.0D));
        for (int sample = 0; sample <= samples; sample++) {
            Vec3 point = start.add(line.scale((double) sample / samples));
            level.sendParticles(ParticleTypes.CLOUD, point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0.005);
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 2, 0.15, 0.2, 0.15, 0.0);
    }

    /**
     * Per-target bleed data. nextPulse is its only mutable field, moved forward by
     * tickMirageBleed, and until is the last tick a pulse may fire.
     */
    private static final class MirageBleedState {
        private final UUID owner;
        private final DamageSource source;
        private final long until;
        private final float damage;
        private long nextPulse;

        private MirageBleedState(UUID owner, DamageSource source, long until, long nextPulse, float damage) {
            this.owner = owner;
            this.source = source;
            this.until = until;
            this.nextPulse = nextPulse;
            this.damage = damage;
        }
    }

    /**
     * Default hooks report no Phantom Dance and do nothing on evade, so the evade paths stay
     * inactive unless overridden.
     */
    protected boolean isPhantomDanceActive(ManasSkillInstance instance, LivingEntity owner) { return false; }
    protected void onPhantomDanceEvade(ManasSkillInstance instance, LivingEntity owner, LivingEntity attacker) { }
    /**
     * True when the owner has the Death God skill and this instance is not that skill. Being
     * superseded turns off the passives and the damage hooks.
     */
    protected final boolean isSuperseded(LivingEntity owner) { return !(this instanceof DeathGodSkill) && DeathPathSupport.hasDeathGod(owner); }
    protected void applyPassives(ManasSkillInstance instance, LivingEntity owner) {
        if (!isSuperseded(owner)) DeathPathSupport.applyPhantomRhythm(owner, phantomSpeedBonus(instance, owner));
    }
}
