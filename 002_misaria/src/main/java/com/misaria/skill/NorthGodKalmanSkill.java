/*
 * Implements an ultimate skill with three modes of its own on top of the parent's lower modes: a
 * toggled gravity field around the user, a timed window that catches incoming projectiles and
 * later fires them back, and a thrown projectile that arms a pulling singularity where it lands.
 * State lives in the skill instance tag (toggle flag, expiry ticks, singularity centre and
 * dimension, next damage ticks) and in each captured projectile's persistent data. onPressed
 * starts a mode, fastTick drives the reach modifier, gravity field and singularity every tick, and
 * onDamageEntity adds boosted hits and a sweep while the user's health is below a configured
 * threshold. tickCapturedProjectile and handleSingularityImpact are static, need only the
 * projectile, and find the owning skill instance through the owner's learned skills.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.magic.NativeCircleVfx;
import com.misaria.magic.ReflectionVfx;
import com.misaria.registry.MisariaMagics;
import com.misaria.util.SkillGrantService;
import com.misaria.util.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import static com.misaria.config.MisariaConfig.VALUES;

/**
 * Extends TricksterSkill, so the parent handles every mode below GRAVITY_DOMINION_MODE, and its
 * tick, damage and forget hooks run alongside the ones here.
 */
public final class NorthGodKalmanSkill extends TricksterSkill {
    /**
     * onPressed hands every mode below 2 to the parent, so these three values are the only modes
     * this class starts itself.
     */
    private static final int GRAVITY_DOMINION_MODE = 2;
    private static final int WORLD_LINE_DISTORTION_MODE = 3;
    private static final int GRAVITY_SINGULARITY_MODE = 4;
    /**
     * These two numbers are never pressed as modes; they only tag damage sources made with
     * createSource, so that isOwnInternalSource can recognise the sweep (92) and the extra primary
     * hit (93) when those hits come back through onDamageEntity.
     */
    private static final int INTERNAL_BOUNDLESS_SWEEP_MODE = 92;
    private static final int INTERNAL_BOUNDLESS_PRIMARY_MODE = 93;

    /**
     * Keys in the skill instance tag. The UNTIL and TICK values are absolute game times, and
     * getLong reads an absent key as 0, so an unset WORLD_LINE_UNTIL means the window is closed
     * and an unset damage tick means a pulse is due at once.
     */
    private static final String GRAVITY_ACTIVE = "north_god_gravity_active";
    private static final String GRAVITY_DAMAGE_TICK = "north_god_gravity_damage_tick";
    private static final String WORLD_LINE_UNTIL = "north_god_world_line_until";
    private static final String SINGULARITY_UNTIL = "north_god_singularity_until";
    private static final String SINGULARITY_X = "north_god_singularity_x";
    private static final String SINGULARITY_Y = "north_god_singularity_y";
    private static final String SINGULARITY_Z = "north_god_singularity_z";
    private static final String SINGULARITY_DIMENSION = "north_god_singularity_dimension";
    private static final String SINGULARITY_DAMAGE_TICK = "north_god_singularity_damage_tick";
    private static final String BOUNDLESS_SWEEP_TICK = "north_god_boundless_sweep_tick";

    /**
     * Keys in a captured projectile's persistent data. The presence of PROJECTILE_OWNER marks a
     * projectile as captured, and clearWorldLineData removes all seven of these keys on release;
     * SINGULARITY_PROJECTILE is separate and is set only by activateSingularity.
     */
    private static final String PROJECTILE_OWNER = "misaria_world_line_owner";
    private static final String PROJECTILE_RELEASE = "misaria_world_line_release";
    private static final String PROJECTILE_SPEED = "misaria_world_line_speed";
    private static final String PROJECTILE_MOTION_X = "misaria_world_line_motion_x";
    private static final String PROJECTILE_MOTION_Y = "misaria_world_line_motion_y";
    private static final String PROJECTILE_MOTION_Z = "misaria_world_line_motion_z";
    private static final String PROJECTILE_NO_GRAVITY = "misaria_world_line_no_gravity";
    private static final String SINGULARITY_PROJECTILE = "misaria_gravity_singularity_projectile";

    /**
     * Id of the transient reach modifier; applyBoundlessReach adds and removes it, and
     * onForgetSkill removes it.
     */
    private static final ResourceLocation BOUNDLESS_REACH =
            ResourceLocation.fromNamespaceAndPath("misaria", "north_god_boundless_reach");

    public NorthGodKalmanSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * After the parent's learning logic, grants five magics through SkillGrantService, passing the
     * same two flags for each.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        SkillGrantService.grant(entity, MisariaMagics.FLIGHT.get(), false, true);
        SkillGrantService.grant(entity, MisariaMagics.PUSH.get(), false, true);
        SkillGrantService.grant(entity, MisariaMagics.PULL.get(), false, true);
        SkillGrantService.grant(entity, MisariaMagics.GRAVITY_CIRCLE_AMPLIFICATION.get(), false, true);
        SkillGrantService.grant(entity, MisariaMagics.GRAVITY_AMPLIFICATION.get(), false, true);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria",
                "textures/skill/ultimate/north_god_kalman.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    /**
     * Only modes 2 to 4 get ids of their own; every other mode uses the parent's id.
     */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case GRAVITY_DOMINION_MODE -> "north_god_kalman.gravity_dominion";
            case WORLD_LINE_DISTORTION_MODE -> "north_god_kalman.world_line_distortion";
            case GRAVITY_SINGULARITY_MODE -> "north_god_kalman.gravity_singularity";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Each of the three modes takes its base cost from config and passes it through
     * MisariaConfig.auraCost together with the skill id; other modes use the parent's cost.
     */
    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case GRAVITY_DOMINION_MODE ->
                    MisariaConfig.auraCost(VALUES.north.gravityDominionAuraCost.get(), instance.getSkillId());
            case WORLD_LINE_DISTORTION_MODE ->
                    MisariaConfig.auraCost(VALUES.north.worldLineAuraCost.get(), instance.getSkillId());
            case GRAVITY_SINGULARITY_MODE ->
                    MisariaConfig.auraCost(VALUES.north.singularityAuraCost.get(), instance.getSkillId());
            default -> super.getAuraCost(entity, instance, mode);
        };
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == WORLD_LINE_DISTORTION_MODE || mode == GRAVITY_SINGULARITY_MODE) {
            return super.shouldShowCoolDown(instance, entity, mode);
        }
        return super.shouldShowCoolDown(instance, entity, mode);
    }

    /**
     * Modes below 2 go straight to the parent without the client and cooldown checks below.
     * Presses on the client or during the mode's cooldown do nothing, and each activation method
     * does its own energy check.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        if (activeMode < GRAVITY_DOMINION_MODE) {
            super.onPressed(instance, entity, keyNumber, activeMode);
            return;
        }
        if (entity.level().isClientSide || instance.onCoolDown(activeMode)) return;
        switch (activeMode) {
            case GRAVITY_DOMINION_MODE -> toggleGravityDominion(instance, entity);
            case WORLD_LINE_DISTORTION_MODE -> activateWorldLine(instance, entity);
            case GRAVITY_SINGULARITY_MODE -> activateSingularity(instance, entity);
        }
    }

    /**
     * The parent tick runs first, then the reach modifier, which runs on both sides, then the
     * gravity field and singularity, which each return early on the client.
     */
    @Override
    public void fastTick(ManasSkillInstance instance, LivingEntity entity) {
        super.fastTick(instance, entity);
        applyBoundlessReach(entity);
        tickGravityDominion(instance, entity);
        tickSingularity(instance, entity);
    }

    /**
     * Removes the reach modifier before the parent forgets the skill, so the bonus does not
     * outlast it.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        removeModifier(entity, Attributes.ENTITY_INTERACTION_RANGE, BOUNDLESS_REACH);
        super.onForgetSkill(instance, entity);
    }

    /**
     * Always returns true. Protected targets return before the parent hook runs. When boundless
     * applies, Tensura sources are boosted in place and set to bypass dodge, while other sources
     * are answered by a separate dodge-bypassing hit of the boosted amount. Example: at 8 of 20
     * health with a threshold of 0.5 the check is 8 >= 10, which is false, so boundless applies.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        if (MisariaAllyHelper.isProtected(user, target)) return true;
        super.onDamageEntity(instance, user, target, source, damage);
        // Boundless hits apply only below the configured health threshold, and only to direct
        // physical hits by the user. Sources created with this skill's internal modes are excluded,
        // so the extra hit and the sweep do not get boosted again when they re-enter this method.
        if (user.getHealth() >= user.getMaxHealth() * VALUES.north.boundlessHealthThreshold.get().floatValue()
                || source.getDirectEntity() != user
                || !TensuraDamageHelper.isPhysicalAttack(source) || isOwnInternalSource(instance, source)) return true;

        // Example: a 6-point hit with a multiplier of 2.5 gives 15; the same value is used for
        // every target of the sweep below.
        float boundlessDamage = damage.get() * VALUES.north.boundlessDamageMultiplier.get().floatValue();
        if (source instanceof TensuraDamageSource tensura) {
            damage.set(boundlessDamage);
            tensura.tensura$setDodgeBypass();
        } else {
            // The replacement hit carries mode 93 so that, on re-entering this method,
            // isOwnInternalSource stops it from being boosted a second time.
            DamageSource unavoidable = createSource(instance, user, DamageTypes.PLAYER_ATTACK, INTERNAL_BOUNDLESS_PRIMARY_MODE);
            if (unavoidable instanceof TensuraDamageSource tensura) tensura.tensura$setDodgeBypass();
            // Clears the hurt cooldown so the replacement hit is not dropped because the target
            // was just struck. If that hit lands, the original event is zeroed so the target is
            // not hit twice; if it fails, the original event carries the boosted amount instead.
            target.invulnerableTime = 0;
            if (target.hurt(unavoidable, boundlessDamage)) damage.set(0.0F);
            else damage.set(boundlessDamage);
        }

        // The stored tick allows one sweep per game tick even when several qualifying hits land in
        // the same tick.
        long gameTime = user.level().getGameTime();
        if (instance.getOrCreateTag().getLong(BOUNDLESS_SWEEP_TICK) != gameTime) {
            instance.getOrCreateTag().putLong(BOUNDLESS_SWEEP_TICK, gameTime);
            instance.markDirty();
            performBoundlessSweep(instance, user, target, boundlessDamage);
        }
        return true;
    }

    /**
     * Replaces the parent's battlewill multiplier with this skill's own config values, choosing
     * the mastered value once the instance is mastered.
     */
    @Override
    protected double battlewillMultiplier(ManasSkillInstance instance, LivingEntity user) {
        return instance.isMastered(user)
                ? VALUES.north.northBattlewillMultiplierMastered.get()
                : VALUES.north.northBattlewillMultiplier.get();
    }

    /**
     * Catches a projectile hitting the user while the world-line window is open. It stores the
     * incoming motion, speed and gravity flag in the projectile, then makes the user its owner and
     * freezes it at the contact point. It sets the hit result to PASS with no deflection, and from
     * then on tickCapturedProjectile holds the projectile and later releases it.
     */
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity user, EntityHitResult hitResult,
                                Projectile projectile, Changeable<ProjectileDeflection> deflection,
                                Changeable<EntityEvents.ProjectileHitResult> result) {
        // Returns on the client, once the window has closed, for the user's own projectiles and
        // for projectiles already captured, so saved motion is never overwritten by a second
        // catch.
        if (user.level().isClientSide
                || user.level().getGameTime() >= instance.getOrCreateTag().getLong(WORLD_LINE_UNTIL)
                || projectile.getOwner() == user
                || projectile.getPersistentData().hasUUID(PROJECTILE_OWNER)) return;
        // Projectiles whose living owner is protected for the user are left alone.
        if (projectile.getOwner() instanceof LivingEntity owner && MisariaAllyHelper.isProtected(user, owner)) return;

        CompoundTag data = projectile.getPersistentData();
        data.putUUID(PROJECTILE_OWNER, user.getUUID());
        // The freeze length is already in ticks: at game time 1000 with 40 freeze ticks the
        // projectile is held until tick 1040.
        data.putLong(PROJECTILE_RELEASE, user.level().getGameTime()
                + VALUES.north.worldLineFreezeTicks.get());
        Vec3 incomingMotion = projectile.getDeltaMovement();
        // Speed is floored at 0.1 so that a nearly still projectile still has a base to scale; the
        // release step scales it and then floors it again at 2.
        data.putDouble(PROJECTILE_SPEED, Math.max(0.1D, incomingMotion.length()));
        data.putDouble(PROJECTILE_MOTION_X, incomingMotion.x);
        data.putDouble(PROJECTILE_MOTION_Y, incomingMotion.y);
        data.putDouble(PROJECTILE_MOTION_Z, incomingMotion.z);
        // The original no-gravity flag is saved because the freeze forces it on, and release
        // restores the saved value.
        data.putBoolean(PROJECTILE_NO_GRAVITY, projectile.isNoGravity());

        projectile.setOwner(user);
        projectile.setNoGravity(true);
        projectile.setDeltaMovement(Vec3.ZERO);
        projectile.setPos(hitResult.getLocation());
        projectile.setInvisible(false);
        result.set(EntityEvents.ProjectileHitResult.PASS);
        deflection.set(ProjectileDeflection.NONE);
        instance.addMasteryPoint(user);
        ReflectionVfx.activate(user, instance, ReflectionVfx.Profile.WORLD_LINE);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.REFLECTION.get(), ABILITY_SOUND, 1.0F, 0.65F);
        TensuraParticleHelper.addServerParticlesAroundSelf(projectile,
                TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 0.4D, 14);
    }

    /**
     * Flips the active flag. Energy is checked only when turning on, so switching off always
     * succeeds. The first damage pulse is due one interval ahead: at game time 500 with a 2-second
     * pulse it falls at 540.
     */
    private void toggleGravityDominion(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean enable = !tag.getBoolean(GRAVITY_ACTIVE);
        if (enable && EnergyHelper.isOutOfEnergy(user, instance, GRAVITY_DOMINION_MODE)) return;
        tag.putBoolean(GRAVITY_ACTIVE, enable);
        tag.putLong(GRAVITY_DAMAGE_TICK, user.level().getGameTime()
                + VALUES.north.gravityDominionPulseSeconds.get() * 20L);
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                enable ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.BUFF_DEACTIVATE.get(),
                ABILITY_SOUND, 1.0F, enable ? 0.7F : 1.1F);
        if (user instanceof Player player) {
            player.displayClientMessage(Component.literal(enable ? "Gravity Dominion activated."
                    : "Gravity Dominion released.").withStyle(enable ? ChatFormatting.DARK_PURPLE : ChatFormatting.GRAY), true);
        }
    }

    /**
     * On each server tick while active, gathers living entities in a sphere around the user. The
     * distance test narrows the cube-shaped inflated box to that sphere. Each target is slowed and
     * kept from rising, and on pulse ticks it is also damaged.
     */
    private void tickGravityDominion(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(GRAVITY_ACTIVE) || user.level().isClientSide) return;

        double dominionRadius = VALUES.north.gravityDominionRadius.get();
        AABB area = user.getBoundingBox().inflate(dominionRadius);
        List<LivingEntity> targets = user.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target.isAlive() && target.distanceToSqr(user) <= dominionRadius * dominionRadius
                        && !MisariaAllyHelper.isProtected(user, target));
        long now = user.level().getGameTime();
        boolean damagePulse = now >= tag.getLong(GRAVITY_DAMAGE_TICK);

        for (LivingEntity target : targets) {
            // Nullification skips a target entirely, while resistance only lowers the slow
            // amplifier from 5 to 2.
            if (SkillUtils.hasSkill(target, ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get())) continue;
            boolean gravityResistant = SkillUtils.hasSkill(target,
                    ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());

            // When FightingGodHooks.blocksCrowdControl is true the slow and the grounding are
            // skipped, but the damage pulse below still applies.
            if (!FightingGodHooks.blocksCrowdControl(target)) {
                MobEffectInstance slow = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                int amplifier = gravityResistant ? 2 : 5;
                // The 10-tick slow is reapplied only when it is missing, weaker than wanted or
                // within 5 ticks of ending, so it stays on without being re-added every tick. It
                // is ambient, with no particles and no icon.
                if (slow == null || slow.getAmplifier() < amplifier || slow.getDuration() <= 5) {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, amplifier, true, false, false));
                }
                Vec3 movement = target.getDeltaMovement();
                // Any upward velocity is cut to zero so targets cannot rise inside the field;
                // hurtMarked makes the server send the changed velocity to the client.
                if (movement.y > 0.0D) {
                    target.setDeltaMovement(movement.x, 0.0D, movement.z);
                    target.hurtMarked = true;
                }
            }

            if (damagePulse) {
                DamageSource gravity = createSource(instance, user,
                        TensuraDamageTypes.GRAVITY_PRESS, GRAVITY_DOMINION_MODE);
                if (gravity instanceof TensuraDamageSource tensura) tensura.tensura$setDodgeBypass();
                // The cap depends on mastery, and the formula below never exceeds it.
                float cap = (instance.isMastered(user)
                        ? VALUES.north.gravityDominionDamageCapMastered.get()
                        : VALUES.north.gravityDominionDamageCap.get()).floatValue();
                // Damage is base plus the square root of the user's max EP over the divisor, then
                // capped. For example, base 4 with max EP 10000 and divisor 10 gives 4 + 100 / 10
                // = 14, reduced to the cap if the cap is lower. Negative EP counts as 0.
                float gravityDamage = (float) Math.min(cap,
                        VALUES.north.gravityDominionBaseDamage.get()
                                + Math.sqrt(Math.max(0.0D, EnergyHelper.getMaxEP(user)))
                                / VALUES.north.gravityDominionEpDivisor.get());
                target.hurt(gravity, gravityDamage);
            }
        }

        // The next pulse is scheduled after the loop, so every target in range is hit on the same
        // tick. Mastery is gained once per pulse, even when no target was in range.
        if (damagePulse) {
            tag.putLong(GRAVITY_DAMAGE_TICK, now + VALUES.north.gravityDominionPulseSeconds.get() * 20L);
            instance.addMasteryPoint(user);
            instance.markDirty();
        }
        // The purple wave is visual only and appears on every fifth game tick.
        if (now % 5L == 0L) {
            TensuraParticleHelper.spawnServerParticles(user.level(),
                    TensuraParticleUtils.getPurpleWave(1.0F, 15.0F, 0.0F, false),
                    user.getX(), user.getY() + 0.2D, user.getZ());
        }
    }

    /**
     * Opens the catching window for the configured number of seconds, times 20 ticks, and starts
     * the mode's cooldown; onProjectileHit compares WORLD_LINE_UNTIL against the current game
     * time.
     */
    private void activateWorldLine(ManasSkillInstance instance, LivingEntity user) {
        if (EnergyHelper.isOutOfEnergy(user, instance, WORLD_LINE_DISTORTION_MODE)) return;
        instance.getOrCreateTag().putLong(WORLD_LINE_UNTIL, user.level().getGameTime()
                + VALUES.north.worldLineDurationSeconds.get() * 20L);
        instance.setCoolDown(instance.isMastered(user)
                ? VALUES.north.worldLineCooldownMasteredSeconds.get()
                : VALUES.north.worldLineCooldownSeconds.get(), WORLD_LINE_DISTORTION_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), ABILITY_SOUND, 1.0F, 1.35F);
        TensuraParticleHelper.spawnServerParticles(user.level(),
                TensuraParticleUtils.getPurpleWave(1.0F, user.getBbWidth() * 6.0F, 0.0F, false),
                user.getX(), user.getY() + user.getBbHeight() * 0.5D, user.getZ());
    }

    // Holds a captured projectile still until its release tick, then fires it at the nearest hostile.
    public static void tickCapturedProjectile(Projectile projectile) {
        CompoundTag data = projectile.getPersistentData();
        // Uncaptured projectiles and the client are ignored.
        if (!data.hasUUID(PROJECTILE_OWNER) || projectile.level().isClientSide) return;
        // While frozen, velocity is zeroed on every tick and hasImpulse and hurtMarked are set, so
        // that the stop is sent to clients and the projectile does not drift.
        if (projectile.level().getGameTime() < data.getLong(PROJECTILE_RELEASE)) {
            projectile.setDeltaMovement(Vec3.ZERO);
            projectile.setNoGravity(true);
            projectile.hasImpulse = true;
            projectile.hurtMarked = true;
            return;
        }

        // The owner is looked up by UUID only on a server level. A missing, dead or non-living
        // owner leaves user null; then no target is sought and ownership is left unchanged.
        LivingEntity user = null;
        if (projectile.level() instanceof ServerLevel level) {
            Entity found = level.getEntity(data.getUUID(PROJECTILE_OWNER));
            if (found instanceof LivingEntity living && living.isAlive()) user = living;
        }
        Vec3 original = new Vec3(data.getDouble(PROJECTILE_MOTION_X),
                data.getDouble(PROJECTILE_MOTION_Y), data.getDouble(PROJECTILE_MOTION_Z));
        LivingEntity target = user == null ? null : nearestHostile(user, projectile.position(),
                VALUES.north.worldLineTargetRange.get());
        // The direction is chosen in order: toward the eyes of the nearest unprotected living
        // entity, then along the saved incoming motion unless it is near zero, then along the
        // projectile's look angle.
        Vec3 direction;
        if (target != null) {
            direction = target.getEyePosition().subtract(projectile.position()).normalize();
        } else if (original.lengthSqr() > 1.0E-6D) {
            direction = original.normalize();
        } else {
            direction = projectile.getLookAngle().normalize();
        }
        // Example: a saved speed of 1.5 with a multiplier of 2 gives 3; a saved speed of 0.5 gives
        // 1, which is raised to the floor of 2.
        double speed = Math.max(2.0D,
                data.getDouble(PROJECTILE_SPEED) * VALUES.north.worldLineReturnVelocityMultiplier.get());
        if (user != null) projectile.setOwner(user);
        projectile.setNoGravity(data.getBoolean(PROJECTILE_NO_GRAVITY));
        projectile.setDeltaMovement(direction.scale(speed));
        projectile.setInvisible(false);
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        if (user != null) {
            final LivingEntity reflectionOwner = user;
            // ReflectionVfx.reflect needs a skill instance, so it is taken from the owner's
            // learned skills; if the owner no longer has this skill, the visual is skipped.
            SkillAPI.getSkillsFrom(reflectionOwner).getLearnedSkills().stream()
                    .filter(learned -> learned.getSkill() instanceof NorthGodKalmanSkill)
                    .findFirst()
                    .ifPresent(learned -> ReflectionVfx.reflect(reflectionOwner, learned,
                            ReflectionVfx.Profile.WORLD_LINE));
        }
        // Removing the data ends the capture, so later ticks return at the first check and
        // isWorldLineCaptured reports false.
        clearWorldLineData(data);
        projectile.level().playSound(null, projectile.getX(), projectile.getY(), projectile.getZ(),
                SoundEvents.TRIDENT_THROW, ABILITY_SOUND, 0.8F, 1.4F);
        TensuraParticleHelper.addServerParticlesAroundSelf(projectile,
                TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 0.4D, 20);
    }

    /**
     * True from the moment onProjectileHit catches a projectile until tickCapturedProjectile
     * releases it.
     */
    public static boolean isWorldLineCaptured(Projectile projectile) {
        return projectile.getPersistentData().hasUUID(PROJECTILE_OWNER);
    }

    private static void clearWorldLineData(CompoundTag data) {
        data.remove(PROJECTILE_OWNER);
        data.remove(PROJECTILE_RELEASE);
        data.remove(PROJECTILE_SPEED);
        data.remove(PROJECTILE_MOTION_X);
        data.remove(PROJECTILE_MOTION_Y);
        data.remove(PROJECTILE_MOTION_Z);
        data.remove(PROJECTILE_NO_GRAVITY);
    }

    /**
     * Fires an invisible SingularityProjectile marked with SINGULARITY_PROJECTILE at velocity 1.75
     * with 0.15 inaccuracy. The singularity is armed only when this projectile hits something,
     * through handleSingularityImpact. Cooldown and mastery apply at launch.
     */
    private void activateSingularity(ManasSkillInstance instance, LivingEntity user) {
        if (EnergyHelper.isOutOfEnergy(user, instance, GRAVITY_SINGULARITY_MODE)) return;
        SingularityProjectile projectile = new SingularityProjectile(user.level(), user);
        projectile.setInvisible(true);
        projectile.getPersistentData().putBoolean(SINGULARITY_PROJECTILE, true);
        projectile.shootFromRotation(user, user.getXRot(), user.getYRot(), 0.0F, 1.75F, 0.15F);
        user.level().addFreshEntity(projectile);
        if (user.level() instanceof ServerLevel level) {
            NativeCircleVfx.forward(level, user, instance, MagicCircleVariant.SPACE, 2.75F, 12, 1.1D);
        }
        instance.setCoolDown(instance.isMastered(user)
                ? VALUES.north.singularityCooldownMasteredSeconds.get()
                : VALUES.north.singularityCooldownSeconds.get(), GRAVITY_SINGULARITY_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.CAST_DARK.get(), ABILITY_SOUND, 2.0F, 0.55F);
    }

    /**
     * Returns false and does nothing for unmarked projectiles. The marker is removed first, so a
     * later call on the same projectile returns false. Once a projectile is marked it is
     * discarded, even when its owner is gone or no longer has this skill.
     */
    public static boolean handleSingularityImpact(Projectile projectile, HitResult hit) {
        if (!projectile.getPersistentData().getBoolean(SINGULARITY_PROJECTILE)) return false;
        projectile.getPersistentData().remove(SINGULARITY_PROJECTILE);
        if (!projectile.level().isClientSide && projectile.getOwner() instanceof LivingEntity owner) {
            SkillAPI.getSkillsFrom(owner).getLearnedSkills().stream()
                    .filter(learned -> learned.getSkill() instanceof NorthGodKalmanSkill)
                    .findFirst()
                    .ifPresent(learned -> armSingularity(learned, owner, hit));
        }
        projectile.discard();
        return true;
    }

    /**
     * Stores the end tick, centre, dimension and an immediate damage tick, which tickSingularity
     * reads on each tick. On a block hit the centre is moved 1.25 blocks out along the hit face's
     * normal: a hit on a top face at y=65 gives a centre at y=66.25.
     */
    private static void armSingularity(ManasSkillInstance instance, LivingEntity owner, HitResult hit) {
        Vec3 center = hit.getLocation();
        if (hit instanceof BlockHitResult blockHit) {
            center = center.add(Vec3.atLowerCornerOf(blockHit.getDirection().getNormal()).scale(1.25D));
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(SINGULARITY_UNTIL, owner.level().getGameTime()
                + VALUES.north.singularityDurationSeconds.get() * 20L);
        tag.putDouble(SINGULARITY_X, center.x);
        tag.putDouble(SINGULARITY_Y, center.y);
        tag.putDouble(SINGULARITY_Z, center.z);
        // The dimension is stored as a string so that tickSingularity can end the effect when the
        // owner is in another dimension.
        tag.putString(SINGULARITY_DIMENSION, owner.level().dimension().location().toString());
        // Setting the damage tick to now makes the first core pulse land on the next singularity
        // tick.
        tag.putLong(SINGULARITY_DAMAGE_TICK, owner.level().getGameTime());
        instance.markDirty();
        owner.level().playSound(null, center.x, center.y, center.z,
                TensuraSoundEvents.CAST_DARK.get(), ABILITY_SOUND, 2.5F, 0.45F);
        if (owner.level() instanceof ServerLevel level) {
            NativeCircleVfx.floor(level, owner, instance, MagicCircleVariant.SPACE, center,
                    4.0F, VALUES.north.singularityDurationSeconds.get() * 20);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z,
                    70, 1.2D, 1.2D, 1.2D, 0.02D);
            // The black wave uses the same mastery-dependent radius that tickSingularity later
            // uses for the pull.
            float radius = (instance.isMastered(owner)
                    ? VALUES.north.singularityRadiusMastered.get()
                    : VALUES.north.singularityRadius.get()).floatValue();
            TensuraParticleHelper.spawnServerParticles(level,
                    TensuraParticleUtils.getBlackWave(1.0F, radius, 0.0F, true),
                    center.x, center.y, center.z);
        }
    }

    /**
     * Does nothing while SINGULARITY_UNTIL is 0. When time runs out, or the user is in a dimension
     * other than the stored one, it resets the end tick to 0 and drops the dimension. The position
     * keys stay in the tag until the next arm overwrites them.
     */
    private void tickSingularity(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        long until = tag.getLong(SINGULARITY_UNTIL);
        if (until <= 0L || user.level().isClientSide) return;
        long now = user.level().getGameTime();
        if (now >= until || !user.level().dimension().location().toString()
                .equals(tag.getString(SINGULARITY_DIMENSION))) {
            tag.putLong(SINGULARITY_UNTIL, 0L);
            tag.remove(SINGULARITY_DIMENSION);
            instance.markDirty();
            return;
        }

        Vec3 center = new Vec3(tag.getDouble(SINGULARITY_X), tag.getDouble(SINGULARITY_Y),
                tag.getDouble(SINGULARITY_Z));
        double radius = instance.isMastered(user)
                ? VALUES.north.singularityRadiusMastered.get()
                : VALUES.north.singularityRadius.get();
        double radiusSqr = radius * radius;
        boolean damagePulse = now >= tag.getLong(SINGULARITY_DAMAGE_TICK);
        AABB area = new AABB(center, center).inflate(radius);

        // Any entity counts, not only living ones. The user, protected living entities and
        // projectiles of protected owners are skipped by isProtectedEntity.
        for (Entity target : user.level().getEntities(user, area,
                candidate -> candidate.isAlive() && candidate.distanceToSqr(center) <= radiusSqr
                        && !isProtectedEntity(user, candidate))) {
            boolean gravityNullified = target instanceof LivingEntity livingTarget
                    && SkillUtils.hasSkill(livingTarget, ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
            if (gravityNullified) continue;

            Vec3 difference = center.subtract(target.position());
            double distance = difference.length();
            boolean crowdBlocked = target instanceof LivingEntity crowdTarget
                    && FightingGodHooks.blocksCrowdControl(crowdTarget);
            if (!crowdBlocked) {
                double resistanceScale = target instanceof LivingEntity resistanceTarget
                        && SkillUtils.hasSkill(resistanceTarget,
                        ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get()) ? 0.35D : 1.0D;
                // Within 1.25 blocks the target is pinned at the centre. Farther out it is pulled
                // with force 0.55, plus up to 1.45 more as it nears the centre, scaled to 35% for
                // gravity resistance. Example: radius 10 at distance 5 gives 0.55 + 0.5 * 1.45 =
                // 1.275.
                if (distance <= 1.25D) {
                    target.setPos(center);
                    target.setDeltaMovement(Vec3.ZERO);
                } else {
                    double force = (0.55D + (1.0D - Math.min(1.0D, distance / radius)) * 1.45D)
                            * resistanceScale;
                    target.setDeltaMovement(difference.normalize().scale(force));
                }
                target.hurtMarked = true;
            }

            // Only living targets inside the core radius take damage, and only on pulse ticks.
            // Crowd-control blocking does not spare them. invulnerableTime is reset so that a
            // recent hit does not cancel this one.
            if (target instanceof LivingEntity coreTarget
                    && distance <= VALUES.north.singularityCoreRadius.get() && damagePulse) {
                DamageSource gravity = createSource(instance, user,
                        TensuraDamageTypes.GRAVITY_PRESS, GRAVITY_SINGULARITY_MODE);
                coreTarget.invulnerableTime = 0;
                coreTarget.hurt(gravity, (instance.isMastered(user)
                        ? VALUES.north.singularityCoreDamageMastered.get()
                        : VALUES.north.singularityCoreDamage.get()).floatValue());
            }
        }

        // The next pulse follows after the configured interval; for example, 1 second puts it 20
        // ticks ahead.
        if (damagePulse) {
            tag.putLong(SINGULARITY_DAMAGE_TICK, now
                    + VALUES.north.singularityDamageIntervalSeconds.get() * 20L);
            instance.markDirty();
        }
        // These particles mark the centre on every server tick while the singularity lasts.
        if (user.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z,
                    35, 2.0D, 2.0D, 2.0D, 0.25D);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z,
                    10, 0.4D, 0.4D, 0.4D, 0.01D);
        }
    }

    /**
     * Adds the reach modifier while health is below the threshold and removes it once health
     * recovers; the hasModifier checks mean it changes only when the state changes.
     * ADD_MULTIPLIED_TOTAL with multiplier minus 1 scales the final value, so a multiplier of 3
     * adds 2 and a reach of 3 becomes 9.
     */
    private void applyBoundlessReach(LivingEntity user) {
        AttributeInstance reach = user.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (reach == null) return;
        boolean active = user.getHealth() < user.getMaxHealth()
                * VALUES.north.boundlessHealthThreshold.get().floatValue();
        if (active && !reach.hasModifier(BOUNDLESS_REACH)) {
            reach.addTransientModifier(new AttributeModifier(BOUNDLESS_REACH,
                    VALUES.north.boundlessReachMultiplier.get() - 1.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!active && reach.hasModifier(BOUNDLESS_REACH)) {
            reach.removeModifier(BOUNDLESS_REACH);
        }
    }

    /**
     * Hits every living entity within the user's reach, except the primary target and protected
     * entities, with the same boosted damage. Reach is at least 6 blocks, and the box extends only
     * 2 blocks up and down. The internal sweep mode stops these hits from being boosted again. It
     * then breaks blocks around the user.
     */
    private void performBoundlessSweep(ManasSkillInstance instance, LivingEntity user,
                                       LivingEntity primaryTarget, float damage) {
        double reach = Math.max(6.0D, user.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
        AABB area = user.getBoundingBox().inflate(reach, 2.0D, reach);
        DamageSource sweepSource = createSource(instance, user,
                DamageTypes.PLAYER_ATTACK, INTERNAL_BOUNDLESS_SWEEP_MODE);
        if (sweepSource instanceof TensuraDamageSource tensura) tensura.tensura$setDodgeBypass();
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate != primaryTarget && candidate.distanceToSqr(user) <= reach * reach
                        && !MisariaAllyHelper.isProtected(user, candidate))) {
            // The hurt cooldown is cleared so that targets struck recently still take the sweep.
            target.invulnerableTime = 0;
            target.hurt(sweepSource, damage);
        }
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, ABILITY_SOUND, 1.4F, 0.75F);
        TensuraParticleHelper.spawnServerParticles(user.level(),
                TensuraParticleUtils.getGoldWave(1.0F, (float) reach, 0.0F, false),
                user.getX(), user.getY() + user.getBbHeight() * 0.5D, user.getZ());
        // The block radius is the configured value, but never more than the sweep reach.
        breakBoundlessBlocks(user, Math.min(VALUES.north.boundlessBlockBreakRadius.get(), reach));
    }

    /**
     * Runs only on a server level when the skill-grief game rule allows. It breaks blocks in a
     * disc at the user's foot level and one level above, dropping their items. It skips air,
     * blocks tagged unbreakable or labyrinth, blocks with negative hardness and any block with a
     * block entity. Example: radius 2.5 scans offsets -3 to 3 and keeps columns where x squared
     * plus z squared is at most 6.25.
     */
    private static void breakBoundlessBlocks(LivingEntity user, double radius) {
        if (!(user.level() instanceof ServerLevel level) || !TensuraGameRules.canSkillGrief(level)) return;
        BlockPos origin = user.blockPosition();
        int horizontal = (int) Math.ceil(radius);
        Set<BlockPos> processed = new HashSet<>();
        for (int x = -horizontal; x <= horizontal; x++) {
            for (int z = -horizontal; z <= horizontal; z++) {
                if (x * x + z * z > radius * radius) continue;
                for (int y = 0; y <= 1; y++) {
                    BlockPos pos = origin.offset(x, y, z);
                    if (!processed.add(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                            || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                            || state.getDestroySpeed(level, pos) < 0.0F
                            || level.getBlockEntity(pos) != null) continue;
                    level.destroyBlock(pos, true, user);
                }
            }
        }
    }

    /**
     * Returns the closest alive, unprotected living entity to origin, or null when there is none.
     * The search box is a cube of half-size range, so a candidate near a corner can be farther
     * away than range.
     */
    private static LivingEntity nearestHostile(LivingEntity user, Vec3 origin, double range) {
        return user.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(origin, origin).inflate(range),
                        candidate -> candidate.isAlive() && !MisariaAllyHelper.isProtected(user, candidate)).stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(origin)))
                .orElse(null);
    }

    /**
     * The owner itself, protected living entities and projectiles whose living owner is protected
     * all count as protected. Any other entity, including a projectile without a living owner,
     * does not.
     */
    private static boolean isProtectedEntity(LivingEntity owner, Entity target) {
        if (target == owner) return true;
        if (target instanceof LivingEntity living) return MisariaAllyHelper.isProtected(owner, living);
        return target instanceof Projectile projectile
                && projectile.getOwner() instanceof LivingEntity projectileOwner
                && MisariaAllyHelper.isProtected(owner, projectileOwner);
    }

    /**
     * Does nothing when the entity lacks the attribute.
     */
    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * A snowball that trails particles every second tick on the server.
     */
    private static final class SingularityProjectile extends Snowball {
        private SingularityProjectile(Level level, LivingEntity owner) {
            super(level, owner);
        }

        @Override
        public void tick() {
            super.tick();
            if (level() instanceof ServerLevel server && tickCount % 2 == 0) {
                server.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY(), getZ(),
                        4, 0.12D, 0.12D, 0.12D, 0.02D);
                server.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(),
                        1, 0.04D, 0.04D, 0.04D, 0.0D);
            }
        }

        /**
         * Does not call the parent's onHit, so every hit goes only to handleSingularityImpact,
         * which discards this projectile.
         */
        protected void onHit(HitResult result) {
            handleSingularityImpact(this, result);
        }
    }
}
