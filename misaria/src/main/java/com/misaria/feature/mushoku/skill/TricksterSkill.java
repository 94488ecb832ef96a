/*
 * Implements a two-mode combat skill with several passive effects. Feint Slash makes the user
 * invisible, leaves a static clone decoy that pulls mob aggro, and dashes forward, damaging
 * whatever the dash path crosses; the first direct physical hit before the feint expires is
 * boosted and ends it. Kinetic Counter opens a short window in which the next non-ally hit is
 * absorbed and thrown back at the attacker with damage, launch and debuffs. All runtime state
 * lives in the skill instance's NBT tag as expiry game-ticks, the decoy UUID and pre-feint
 * visibility flags; fastTick keeps the feint alive each tick and endFeint restores it. Passively
 * the skill adds knockback resistance, absorbs fall damage, scales Battlewill damage while
 * toggled, and on learning grants two other skills at full mastery.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.combat.OwnedAttributeModifiers;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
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

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import static com.misaria.platform.config.MisariaConfig.VALUES;

public class TricksterSkill extends Skill {
    /**
     * Only modes 0 and 1 are player-selectable, since getModes reports 2; the internal modes 89 to
     * 91 sit outside that range and only tag damage sources built with createSource.
     */
    protected static final int FEINT_SLASH_MODE = 0;
    protected static final int KINETIC_COUNTER_MODE = 1;
    protected static final int INTERNAL_FEINT_STRIKE_MODE = 90;
    protected static final int INTERNAL_COUNTER_THROW_MODE = 91;
    protected static final int INTERNAL_FEINT_DASH_MODE = 89;

    /**
     * Keys in the instance tag; the two *_UNTIL values are absolute game times, and 0 or absence
     * means the window is closed.
     */
    private static final String FEINT_UNTIL = "trickster_feint_until";
    private static final String FEINT_DECOY = "trickster_feint_decoy";
    private static final String FEINT_WAS_INVISIBLE = "trickster_feint_was_invisible";
    private static final String FEINT_HAD_INVISIBILITY = "trickster_feint_had_invisibility";
    private static final String FEINT_HAD_CONCEALMENT = "trickster_feint_had_concealment";
    private static final String COUNTER_UNTIL = "trickster_counter_until";
    /**
     * Written into the clone's persistent data rather than the skill tag, and package-visible so
     * other classes here can tell a feint decoy from other clones.
     */
    static final String FEINT_DECOY_MARKER = "misaria_trickster_feint_decoy";

    /**
     * Id of the knockback-resistance modifier, shared by applyGravityAdaptation and the removal in
     * onForgetSkill.
     */
    private static final ResourceLocation GRAVITY_KNOCKBACK =
            ResourceLocation.fromNamespaceAndPath("misaria", "trickster_gravity_knockback");

    public TricksterSkill() {
        this(SkillType.UNIQUE);
    }

    /**
     * Every construction, subclasses included, calls installSkillGuards.
     */
    protected TricksterSkill(SkillType type) {
        super(type);
        NorthSwordPathEvents.installSkillGuards();
    }

    public int getMaxMastery() { return 100; }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/trickster.png");
    }

    @Override public int getModes(ManasSkillInstance instance) { return 2; }

    /**
     * Cycles through the two selectable modes with wraparound: from mode 0, reverse gives
     * floorMod(-1, 2) = 1 and forward from 1 gives (1 + 1) % 2 = 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int modes = getModes(instance);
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
        // Internal modes cost nothing; the base cost is then passed through MisariaConfig.auraCost
        // along with the skill id.
        double cost = switch (mode) {
            case FEINT_SLASH_MODE -> VALUES.north.feintAuraCost.get();
            case KINETIC_COUNTER_MODE -> VALUES.north.counterAuraCost.get();
            default -> 0.0D;
        };
        return MisariaConfig.auraCost(cost, instance.getSkillId());
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Hides cooldown display for the internal modes, which fall outside 0 to getModes - 1.
        return mode >= 0 && mode < getModes(instance) && super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Runs on both sides, while skill granting below is server-only.
        applyGravityAdaptation(entity);
        if (!entity.level().isClientSide) {
            Skills skills = SkillAPI.getSkillsFrom(entity);
            grantAndMaster(skills, entity, ExtraSkills.GRAVITY_MANIPULATION.get());
            grantAndMaster(skills, entity, ResistanceSkills.PAIN_NULLIFICATION.get());
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Kills any live decoy and restores visibility before the skill goes away, since no later
        // tick will do it.
        endFeint(instance, entity, true);
        removeModifier(entity, Attributes.KNOCKBACK_RESISTANCE, GRAVITY_KNOCKBACK);
        super.onForgetSkill(instance, entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) { fastTick(instance, entity); }

    /**
     * Runs every tick whether or not a feint is active; tickFeint returns at once when no feint is
     * stored.
     */
    public void fastTick(ManasSkillInstance instance, LivingEntity entity) {
        applyGravityAdaptation(entity);
        tickFeint(instance, entity);
    }

    /**
     * Same cleanup as forgetting, but the knockback modifier stays.
     */
    public void clearRuntimeState(ManasSkillInstance instance, LivingEntity entity) {
        endFeint(instance, entity, true);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        // Server-only, and cooldown is checked per mode, so one mode's cooldown never blocks the
        // other; internal or unknown modes fall through the switch and do nothing.
        if (!entity.level().isClientSide && !instance.onCoolDown(activeMode)) {
            switch (activeMode) {
                case FEINT_SLASH_MODE -> activateFeintSlash(instance, entity);
                case KINETIC_COUNTER_MODE -> activateCounter(instance, entity);
            }
        }
    }

    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity user, DamageSource source, float amount) {
        // Fall damage is always absorbed here, in or out of a counter window, and fall distance is
        // reset so it does not build up further.
        if (source.is(DamageTypeTags.IS_FALL)) {
            user.resetFallDistance();
            return false;
        }

        long now = user.level().getGameTime();
        // The counter fires only while the window is open; kill commands and void damage always
        // pass through, and 0 (no window) is never above the current time.
        if (now >= instance.getOrCreateTag().getLong(COUNTER_UNTIL)
                || source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return true;
        }
        // An ally's hit passes through without closing the window, so the counter stays armed for
        // a real enemy.
        if (source.getEntity() instanceof LivingEntity attacker && MisariaAllyHelper.isProtected(user, attacker)) {
            return true;
        }

        // The window is consumed before the retaliation so a second hit arriving in the same
        // window is not countered again.
        instance.getOrCreateTag().putLong(COUNTER_UNTIL, 0L);
        instance.markDirty();

        if (source.getEntity() instanceof LivingEntity attacker && !MisariaAllyHelper.isProtected(user, attacker)) {
            // Clearing hurt-immunity lets the counter land even if the attacker was damaged
            // moments ago.
            attacker.invulnerableTime = 0;
            DamageSource counterSource = createSource(instance, user, DamageTypes.PLAYER_ATTACK, INTERNAL_COUNTER_THROW_MODE);
            float fixed = VALUES.north.counterDamage.get().floatValue();
            float weaponScale = instance.getSkill() instanceof NorthGodKalmanSkill
                    ? (instance.isMastered(user) ? 3.5F : 3.0F)
                    : (instance.isMastered(user) ? 2.5F : 2.0F);
            // Uses whichever is larger, the configured flat damage or attack damage times the
            // scale; with attack 10 and an unmastered base skill, 10 × 2.0 = 20 is compared
            // against the config value.
            attacker.hurt(counterSource, Math.max(fixed, (float) user.getAttributeValue(Attributes.ATTACK_DAMAGE) * weaponScale));
            // Launch and debuffs are skipped for targets that block crowd control, but the damage
            // above still applies.
            if (!FightingGodHooks.blocksCrowdControl(attacker)) {
                Vec3 away = attacker.position().subtract(user.position());
                // If the attacker is almost exactly on top of the user the offset has no usable
                // direction, so the reverse of the user's look is used instead.
                if (away.horizontalDistanceSqr() < 0.0001D) {
                    away = user.getLookAngle().reverse();
                }
                away = new Vec3(away.x, 0.0D, away.z).normalize();
                // The flattened unit vector gives 0.55 horizontal speed away from the user plus a
                // fixed 1.70 upward launch; hurtMarked makes the new velocity get sent to clients.
                attacker.setDeltaMovement(away.x * 0.55D, 1.70D, away.z * 0.55D);
                attacker.hurtMarked = true;
                int fearAmplifier = instance.isMastered(user) ? 4 : 2;
                int fragilityAmplifier = instance.isMastered(user) ? 2 : 1;
                // 160 ticks is eight seconds of confusion and fragility, fear lasts 120 ticks, and
                // the higher amplifiers come from mastery.
                attacker.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION), 160, 0));
                attacker.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 120, fearAmplifier));
                attacker.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 160, fragilityAmplifier));
            }
        }

        instance.addMasteryPoint(user);
        user.swing(InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.REFLECTION.get(), ABILITY_SOUND, 1.2F, 0.8F);
        TensuraParticleHelper.spawnServerParticles(user.level(),
                TensuraParticleUtils.getGoldWave(1.0F, user.getBbWidth() * 5.0F, 0.0F, false),
                user.getX(), user.getY() + user.getBbHeight() * 0.5D, user.getZ());
        // Any hit that reached the counter path, including an ally-free source with no living
        // attacker, returns the same value as the absorbed fall damage.
        return false;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Allies receive no modifications at all, not even the Battlewill multiplier.
        if (MisariaAllyHelper.isProtected(user, target)) return true;
        // Applied before the feint checks, so Battlewill damage is scaled whether or not a feint
        // is active.
        applyBattlewillMultiplier(instance, user, source, damage);
        // The feint bonus requires a direct physical hit by the user itself; sources whose ability
        // instance is this same skill are excluded, so they neither get the bonus nor end the
        // feint.
        if (source.getDirectEntity() != user
                || !TensuraDamageHelper.isPhysicalAttack(source)
                || isOwnInternalSource(instance, source)) {
            return true;
        }
        long now = user.level().getGameTime();
        if (now >= instance.getOrCreateTag().getLong(FEINT_UNTIL)) return true;

        float minimum = (instance.isMastered(user)
                ? VALUES.north.feintOpeningMinimumDamageMastered.get()
                : VALUES.north.feintOpeningMinimumDamage.get()).floatValue();
        float ultimateScale = instance.getSkill() instanceof NorthGodKalmanSkill
                ? (instance.isMastered(user) ? 1.60F : 1.35F)
                : 1.0F;
        // Final damage is max(minimum × scale, damage × multiplier × scale); with multiplier 2.0
        // and minimum 15 on the base skill, an 8-damage hit becomes max(15, 16) = 16.
        damage.set(Math.max(minimum * ultimateScale,
                damage.get() * VALUES.north.feintOpeningDamageMultiplier.get().floatValue() * ultimateScale));
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setDodgeBypass();
        }
        instance.addMasteryPoint(user);
        // Ending the feint here makes only one hit per feint get the bonus, and it removes the
        // decoy and restores visibility.
        endFeint(instance, user, true);
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, ABILITY_SOUND, 1.0F, 1.25F);
        if (user.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
                    5, 0.35D, 0.35D, 0.35D, 0.0D);
        }
        return true;
    }

    /**
     * Overridable per subclass; applied only to Battlewill-sourced damage while the skill is
     * toggled.
     */
    protected double battlewillMultiplier(ManasSkillInstance instance, LivingEntity user) {
        return instance.isMastered(user)
                ? VALUES.north.tricksterBattlewillMultiplierMastered.get()
                : VALUES.north.tricksterBattlewillMultiplier.get();
    }

    /**
     * Skips when the skill is not toggled or the source lacks a Tensura ability instance whose
     * skill is a Battlewill.
     */
    protected final void applyBattlewillMultiplier(ManasSkillInstance instance, LivingEntity user, DamageSource source, Changeable<Float> damage) {
        if (!instance.isToggled()
                || !(source instanceof TensuraDamageSource tensura)
                || tensura.tensura$getAbilityInstance() == null
                || !(tensura.tensura$getAbilityInstance().getSkill() instanceof Battlewill)) {
            return;
        }
        damage.set((float) (damage.get() * battlewillMultiplier(instance, user)));
    }

    protected static boolean isOwnInternalSource(ManasSkillInstance instance, DamageSource source) {
        return source instanceof TensuraDamageSource tensura
                && tensura.tensura$getAbilityInstance() != null
                && tensura.tensura$getAbilityInstance().getSkill() == instance.getSkill();
    }

    /**
     * True only while the current game time is before the stored feint expiry; with no feint
     * stored the expiry reads 0 and this is false.
     */
    public static boolean isFeintInvisible(ManasSkillInstance instance, LivingEntity entity) {
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong(FEINT_UNTIL);
    }

    private void activateFeintSlash(ManasSkillInstance instance, LivingEntity entity) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, FEINT_SLASH_MODE)) return;

        // Clears any earlier feint first, so the visibility snapshot below records the entity's
        // own state and not leftovers from the previous feint, and the old decoy is killed.
        endFeint(instance, entity, true);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(FEINT_WAS_INVISIBLE, entity.isInvisible());
        tag.putBoolean(FEINT_HAD_INVISIBILITY, entity.hasEffect(MobEffects.INVISIBILITY));
        tag.putBoolean(FEINT_HAD_CONCEALMENT,
                entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT)));
        long now = entity.level().getGameTime();
        // Config seconds become ticks; for example 5 seconds gives 100 ticks, or 150 and 200 ticks
        // for the Kalman skill unmastered and mastered.
        int feintDuration = VALUES.north.feintDurationSeconds.get() * 20;
        if (instance.getSkill() instanceof NorthGodKalmanSkill) {
            feintDuration = Math.round(feintDuration * (instance.isMastered(entity) ? 2.0F : 1.5F));
        }
        tag.putLong(FEINT_UNTIL, now + feintDuration);

        Vec3 origin = entity.position();
        // Clone capacity is the user's max magicule, at least 1, and its starting magicule is
        // current magicule clamped into 1 to capacity.
        double decoyCapacity = Math.max(1.0D, EnergyHelper.getMaxMagicule(entity));
        CloneEntity decoy = BodyDoubleSkill.summonClone(instance, entity, entity.level(), decoyCapacity,
                Math.max(1.0D, Math.min(decoyCapacity, TensuraEnergyAccess.getMagicule(entity))),
                CloneEntity.CopySkill.NONE, origin.add(0.0D, 0.05D, 0.0D));
        // If no clone is spawned the feint still runs without a decoy, no UUID is stored, and
        // redirectAggro ignores the null.
        if (decoy != null) {
            decoy.getPersistentData().putBoolean(FEINT_DECOY_MARKER, true);
            decoy.setIllusion(true);
            decoy.setStatic(true);
            // The decoy lives exactly as long as the feint, stands still without AI, and starts at
            // full health with at least 20 ticks of hurt-immunity.
            decoy.setLife(feintDuration);
            decoy.setNoAi(true);
            decoy.setHealth(decoy.getMaxHealth());
            decoy.deathTime = 0;
            decoy.invulnerableTime = Math.max(decoy.invulnerableTime, 20);
            // Players lend the decoy their profile and copies of every non-empty equipment slot so
            // it looks like them.
            if (entity instanceof Player player) {
                decoy.setProfile(new ResolvableProfile(player.getGameProfile()));
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    if (!player.getItemBySlot(slot).isEmpty()) {
                        decoy.addFakeItem(slot, player.getItemBySlot(slot).copy());
                    }
                }
            }
            tag.putUUID(FEINT_DECOY, decoy.getUUID());
        }
        entity.setInvisible(true);
        // Both effects are hidden (not ambient, no particles, no icon) and last the whole feint;
        // tickFeint keeps refreshing them as well.
        entity.addEffect(new MobEffectInstance(
                net.minecraft.world.effect.MobEffects.INVISIBILITY, feintDuration, 0, false, false, false));
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                feintDuration, 0, false, false, false));

        // The dash end point is computed from the pre-dash position, targets along that path are
        // hit, and only then does the user move, so the decoy stays at the origin.
        Vec3 destination = findSafeDashPosition(entity, VALUES.north.feintDashDistance.get());
        damageCrossedTargets(instance, entity, origin, destination);
        moveToDashPosition(entity, destination);
        redirectAggro(entity, decoy);
        instance.setCoolDown(instance.isMastered(entity)
                ? VALUES.north.feintCooldownMasteredSeconds.get()
                : VALUES.north.feintCooldownSeconds.get(), FEINT_SLASH_MODE);
        instance.markDirty();
        entity.level().playSound(null, origin.x, origin.y, origin.z,
                TensuraSoundEvents.GENERIC_SPLIT.get(), ABILITY_SOUND, 1.0F, 1.2F);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD, origin.x, origin.y + 0.8D, origin.z, 18, 0.3D, 0.5D, 0.3D, 0.04D);
        }
    }

    private void activateCounter(ManasSkillInstance instance, LivingEntity entity) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, KINETIC_COUNTER_MODE)) return;
        // The window length is config ticks times 1, or times 2 or 3 for the Kalman skill; for
        // example 20 ticks become 60 when mastered.
        instance.getOrCreateTag().putLong(COUNTER_UNTIL, entity.level().getGameTime()
                + VALUES.north.counterWindowTicks.get().intValue()
                * (instance.getSkill() instanceof NorthGodKalmanSkill
                ? (instance.isMastered(entity) ? 3L : 2L)
                : 1L));
        instance.setCoolDown(instance.isMastered(entity)
                ? VALUES.north.counterCooldownMasteredSeconds.get()
                : VALUES.north.counterCooldownSeconds.get(), KINETIC_COUNTER_MODE);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), ABILITY_SOUND, 0.8F, 1.35F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 0.5D, 12);
    }

    private void tickFeint(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long until = tag.getLong(FEINT_UNTIL);
        // No feint stored, so nothing to keep alive.
        if (until <= 0L) return;
        // Expiry or death ends the feint and restores visibility and the decoy state.
        if (entity.level().getGameTime() >= until || !entity.isAlive()) {
            endFeint(instance, entity, true);
            return;
        }
        entity.setInvisible(true);
        // Short 10-tick effects are re-applied every tick, so they lapse within half a second if
        // ticking ever stops.
        entity.addEffect(new MobEffectInstance(
                net.minecraft.world.effect.MobEffects.INVISIBILITY, 10, 0, false, false, false));
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                10, 0, false, false, false));
        CloneEntity decoy = getDecoy(instance, entity);
        if (decoy != null) {
            // Zeroing velocity each tick keeps the decoy pinned at the dash origin, and aggro is
            // re-pointed at it for any mob that wandered into range.
            decoy.setDeltaMovement(Vec3.ZERO);
            redirectAggro(entity, decoy);
        }
    }

    private void endFeint(ManasSkillInstance instance, LivingEntity entity, boolean removeDecoy) {
        CompoundTag tag = instance.getOrCreateTag();
        // Returns early when neither a feint expiry nor a decoy UUID is stored, so visibility
        // effects are not stripped when no feint ran.
        if (tag.getLong(FEINT_UNTIL) <= 0L && !tag.contains(FEINT_DECOY)) return;
        // The snapshot flags are read before being removed; an absent flag reads as false, which
        // means the effect will be removed.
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
        // Only effects and invisibility the entity did not already have before the feint are taken
        // away.
        if (!hadInvisibility) {
            entity.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY);
        }
        if (!hadConcealment) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        }
        if (!wasInvisible) {
            entity.setInvisible(false);
        }
        instance.markDirty();
    }

    private static CloneEntity getDecoy(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // Decoy lookup works only on the server; it returns null when no UUID is stored or the
        // entity is not loaded as a CloneEntity.
        if (!(owner.level() instanceof ServerLevel level) || !tag.contains(FEINT_DECOY)) return null;
        return level.getEntity(tag.getUUID(FEINT_DECOY)) instanceof CloneEntity clone ? clone : null;
    }

    private static void redirectAggro(LivingEntity owner, CloneEntity decoy) {
        if (decoy == null || !decoy.isAlive()) return;
        // Searches 32 blocks in every direction from the decoy and makes every living non-ally mob
        // treat the decoy as both its target and its last attacker.
        AABB range = decoy.getBoundingBox().inflate(32.0D);
        for (Mob mob : decoy.level().getEntitiesOfClass(Mob.class, range,
                candidate -> candidate.isAlive()
                        && candidate != decoy
                        && !MisariaAllyHelper.isProtected(owner, candidate))) {
            mob.setTarget(decoy);
            mob.setLastHurtByMob(decoy);
        }
    }

    protected static Vec3 findSafeDashPosition(LivingEntity entity, double distance) {
        Vec3 look = entity.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // A look almost straight up or down has no horizontal direction, so the dash stays in
        // place.
        if (horizontal.lengthSqr() < 1.0E-6D) return entity.position();
        Vec3 direction = horizontal.normalize();
        Vec3 start = entity.position();
        Vec3 best = start;
        // Steps 0.25 blocks along the horizontal look and stops at the first blocked step,
        // returning the last free point; the small epsilon keeps the final step, such as 6.0 for a
        // 6-block dash, from being lost to floating-point drift.
        for (double travelled = 0.25D; travelled <= distance + 0.0001D; travelled += 0.25D) {
            Vec3 candidate = start.add(direction.scale(travelled));
            AABB moved = entity.getBoundingBox().move(candidate.subtract(start));
            if (!entity.level().noCollision(entity, moved)) break;
            best = candidate;
        }
        return best;
    }

    /**
     * Protected helper for subclasses that moves the entity and returns where it landed.
     */
    protected static Vec3 dashSafely(LivingEntity entity, double distance) {
        Vec3 best = findSafeDashPosition(entity, distance);
        moveToDashPosition(entity, best);
        return best;
    }

    private static void moveToDashPosition(LivingEntity entity, Vec3 destination) {
        // Moves shorter than 0.01 blocks are skipped; a real move also resets fall distance.
        if (destination.distanceToSqr(entity.position()) > 0.0001D) {
            entity.teleportTo(destination.x, destination.y, destination.z);
            entity.resetFallDistance();
        }
    }

    private void damageCrossedTargets(ManasSkillInstance instance, LivingEntity user, Vec3 start, Vec3 end) {
        // A dash that went nowhere hits nothing.
        if (start.distanceToSqr(end) < 0.0001D) return;
        // The box spans the dash and widens it by half the user's width plus 0.8 sideways and 1
        // block up and down; the candidate filter then keeps only targets whose center lies within
        // their half width plus 0.9 of the actual segment.
        AABB path = new AABB(start, end).inflate(user.getBbWidth() * 0.5D + 0.8D, 1.0D, user.getBbWidth() * 0.5D + 0.8D);
        float attack = (float) user.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Damage is max(configured minimum, attack × weapon multiplier), then ×1.50 or ×1.75 for
        // the Kalman skill; with attack 10 and multiplier 1.5 the weapon term is 15.
        float damage = Math.max((instance.isMastered(user)
                        ? VALUES.north.feintCrossingMinimumDamageMastered.get()
                        : VALUES.north.feintCrossingMinimumDamage.get()).floatValue(),
                attack * (instance.isMastered(user)
                        ? VALUES.north.feintCrossingWeaponMultiplierMastered.get().floatValue()
                        : VALUES.north.feintCrossingWeaponMultiplier.get().floatValue()));
        if (instance.getSkill() instanceof NorthGodKalmanSkill) {
            damage *= instance.isMastered(user) ? 1.75F : 1.50F;
        }
        // One source, marked to bypass dodging, is shared by every target hit by this dash.
        DamageSource source = createSource(instance, user, DamageTypes.PLAYER_ATTACK, INTERNAL_FEINT_DASH_MODE);
        if (source instanceof TensuraDamageSource tensura) tensura.tensura$setDodgeBypass();
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, path,
                candidate -> candidate.isAlive()
                        && !MisariaAllyHelper.isProtected(user, candidate)
                        && distanceToSegmentSqr(candidate.getBoundingBox().getCenter(), start, end)
                        <= Math.pow(candidate.getBbWidth() * 0.5D + 0.9D, 2.0D))) {
            // Clearing hurt-immunity lets the dash land even on targets hit shortly before.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
        }
    }

    /**
     * Squared distance from point to the closest spot on the segment: the projection is clamped to
     * 0 to 1, so for a segment (0,0,0) to (4,0,0) and point (5,0,1) it clamps to 1, giving (4,0,0)
     * and a result of 2.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        // A near-zero-length segment is treated as a single point to avoid dividing by zero.
        if (lengthSqr < 1.0E-8D) return point.distanceToSqr(start);
        double projection = Math.max(0.0D, Math.min(1.0D, point.subtract(start).dot(segment) / lengthSqr));
        return point.distanceToSqr(start.add(segment.scale(projection)));
    }

    /**
     * Grants the skill through forceGrantSkill, then raises it to max mastery if it is below;
     * returns true if either step changed anything.
     */
    private static boolean grantAndMaster(Skills skills, LivingEntity owner, ManasSkill skill) {
        boolean changed = DragonKingSkill.forceGrantSkill(skills, owner, skill);
        ManasSkillInstance learned = skills.getSkill(skill).orElse(null);
        if (learned != null && learned.getMastery() < learned.getMaxMastery()) {
            learned.setMastery(learned.getMaxMastery());
            learned.markDirty();
            changed = true;
        }
        return changed;
    }

    /**
     * Runs on learning and on every tick with the current config amount, added flat to knockback
     * resistance under the GRAVITY_KNOCKBACK id.
     */
    private static void applyGravityAdaptation(LivingEntity entity) {
        OwnedAttributeModifiers.reconcile(entity, Attributes.KNOCKBACK_RESISTANCE, GRAVITY_KNOCKBACK,
                true, VALUES.north.knockbackReduction.get(), AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Entities without the attribute are left untouched.
     */
    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }
}
