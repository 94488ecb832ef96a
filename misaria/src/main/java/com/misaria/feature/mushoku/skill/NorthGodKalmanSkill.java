/*
 * Adds an ultimate skill with three modes of its own, numbered 2 to 4, on top of the modes it
 * inherits, plus a passive "Boundless" state. Gravity Dominion is a timed toggle that slows nearby
 * entities and damages them in pulses. World-Line Distortion opens a short window: incoming
 * projectiles are seized and frozen through keys in their own persistent data, then relaunched by
 * tickCapturedProjectile. Gravity Singularity fires a carrier projectile; its impact writes a
 * center, dimension and expiry into the skill tag, and tickSingularity reads these each tick to
 * pull and damage entities. fastTick drives every timed effect by comparing tag values with game
 * time. While the skill is toggled and the user is below a health threshold, Boundless boosts
 * physical hits, extends reach, sweeps nearby foes and breaks blocks.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.mushoku.magic.NativeCircleVfx;
import com.misaria.feature.mushoku.magic.ReflectionVfx;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.terrain.TerrainProtection;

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

public final class NorthGodKalmanSkill extends TricksterSkill {
    /**
     * Modes below 2 are handed to the superclass in onPressed, and getModeId and getAuraCost fall
     * back to it for them, so only these three numbers are handled here.
     */
    private static final int GRAVITY_DOMINION_MODE = 2;
    private static final int WORLD_LINE_DISTORTION_MODE = 3;
    private static final int GRAVITY_SINGULARITY_MODE = 4;
    /**
     * These two ids are never offered as selectable modes, because getModes stops at 5 (modes 0 to
     * 4). They are only passed to createSource for Boundless damage. onDamageEntity skips any
     * source that isOwnInternalSource matches, so the extra hurt calls made for Boundless are not
     * boosted again.
     */
    private static final int INTERNAL_BOUNDLESS_SWEEP_MODE = 92;
    private static final int INTERNAL_BOUNDLESS_PRIMARY_MODE = 93;

    /**
     * Keys in the skill instance tag for Gravity Dominion: the on flag, the game tick of the next
     * damage pulse, and the game tick when the effect expires.
     */
    private static final String GRAVITY_ACTIVE = "north_god_gravity_active";
    private static final String GRAVITY_DAMAGE_TICK = "north_god_gravity_damage_tick";
    private static final String GRAVITY_UNTIL = "north_god_gravity_until";

    /**
     * This is the game tick up to which captures happen. A missing key reads as 0, so no capture
     * happens until the mode has been used.
     */
    private static final String WORLD_LINE_UNTIL = "north_god_world_line_until";

    /**
     * This key holds the singularity's expiry tick, and 0 or a missing key means no singularity is
     * armed. The X, Y, Z and dimension keys pin its position, and DAMAGE_TICK schedules the next
     * core damage pulse.
     */
    private static final String SINGULARITY_UNTIL = "north_god_singularity_until";
    private static final String SINGULARITY_X = "north_god_singularity_x";
    private static final String SINGULARITY_Y = "north_god_singularity_y";
    private static final String SINGULARITY_Z = "north_god_singularity_z";
    private static final String SINGULARITY_DIMENSION = "north_god_singularity_dimension";
    private static final String SINGULARITY_DAMAGE_TICK = "north_god_singularity_damage_tick";
    /**
     * This is the last game tick on which a Boundless sweep ran, and it limits sweeps to one per
     * tick.
     */
    private static final String BOUNDLESS_SWEEP_TICK = "north_god_boundless_sweep_tick";

    /**
     * These keys live in the projectile's persistent data, not the skill tag, so the static
     * release logic can run with only the projectile in hand.
     */
    private static final String PROJECTILE_OWNER = "misaria_world_line_owner";
    private static final String PROJECTILE_RELEASE = "misaria_world_line_release";
    private static final String PROJECTILE_SPEED = "misaria_world_line_speed";
    private static final String PROJECTILE_MOTION_X = "misaria_world_line_motion_x";
    private static final String PROJECTILE_MOTION_Y = "misaria_world_line_motion_y";
    private static final String PROJECTILE_MOTION_Z = "misaria_world_line_motion_z";
    private static final String PROJECTILE_NO_GRAVITY = "misaria_world_line_no_gravity";
    /**
     * This flag marks the singularity carrier. handleSingularityImpact acts only while it is set,
     * and it clears the flag before arming.
     */
    private static final String SINGULARITY_PROJECTILE = "misaria_gravity_singularity_projectile";

    /**
     * This single id is used to add, test and remove the Boundless reach modifier, so at most one
     * copy exists on the attribute.
     */
    private static final net.minecraft.resources.ResourceLocation BOUNDLESS_REACH =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("misaria", "north_god_boundless_reach");

    public NorthGodKalmanSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Learning the skill also grants these five gravity-related magics.
        SkillGrantService.grant(entity, MisariaMagics.FLIGHT.get(), false, true);
        SkillGrantService.grant(entity, MisariaMagics.PUSH.get(), false, true);
        SkillGrantService.grant(entity, MisariaMagics.PULL.get(), false, true);
        SkillGrantService.grant(entity, MisariaMagics.GRAVITY_CIRCLE_AMPLIFICATION.get(), false, true);
        SkillGrantService.grant(entity, MisariaMagics.GRAVITY_AMPLIFICATION.get(), false, true);
    }

    @Override
    public net.minecraft.resources.ResourceLocation getSkillIcon() {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "misaria", "textures/skill/ultimate/north_god_kalman.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Five modes means ids 0 to 4. Ids 0 and 1 come from the superclass, and the three
        // constants above cover the rest.
        return 5;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case GRAVITY_DOMINION_MODE -> "north_god_kalman.gravity_dominion";
            case WORLD_LINE_DISTORTION_MODE -> "north_god_kalman.world_line_distortion";
            case GRAVITY_SINGULARITY_MODE -> "north_god_kalman.gravity_singularity";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            // MisariaConfig.auraCost takes the configured base cost together with the skill id.
            // Every other mode keeps the inherited cost.
            case GRAVITY_DOMINION_MODE -> MisariaConfig.auraCost(
                    MisariaConfig.VALUES.north.gravityDominionAuraCost.get(), instance.getSkillId());
            case WORLD_LINE_DISTORTION_MODE -> MisariaConfig.auraCost(
                    MisariaConfig.VALUES.north.worldLineAuraCost.get(), instance.getSkillId());
            case GRAVITY_SINGULARITY_MODE -> MisariaConfig.auraCost(
                    MisariaConfig.VALUES.north.singularityAuraCost.get(), instance.getSkillId());
            default -> super.getAuraCost(entity, instance, mode);
        };
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == WORLD_LINE_DISTORTION_MODE || mode == GRAVITY_SINGULARITY_MODE
                ? super.shouldShowCoolDown(instance, entity, mode)
                : super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        // Inherited modes are handled entirely by the superclass, including its own client and
        // cooldown checks.
        if (activeMode < GRAVITY_DOMINION_MODE) {
            super.onPressed(instance, entity, keyNumber, activeMode);
            return;
        }
        // Everything below changes tag state, cooldowns and entities, so it runs only on the
        // server.
        if (entity.level().isClientSide) {
            return;
        }
        // An active Gravity Dominion can always be released, even while on cooldown.
        if (instance.onCoolDown(activeMode)
                && !(activeMode == GRAVITY_DOMINION_MODE && instance.getOrCreateTag().getBoolean(GRAVITY_ACTIVE))) {
            return;
        }
        // Each handler does its own energy check, so a press can still do nothing after passing
        // the cooldown test.
        switch (activeMode) {
            case GRAVITY_DOMINION_MODE -> toggleGravityDominion(instance, entity);
            case WORLD_LINE_DISTORTION_MODE -> activateWorldLine(instance, entity);
            case GRAVITY_SINGULARITY_MODE -> activateSingularity(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public void fastTick(ManasSkillInstance instance, LivingEntity entity) {
        // Every helper checks its own tag state and returns early when idle, so all three can
        // safely run on every tick. The reach helper is not limited to the server, so both sides
        // apply the modifier.
        super.fastTick(instance, entity);
        applyBoundlessReach(instance, entity);
        tickGravityDominion(instance, entity);
        tickSingularity(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // This clears the Dominion state so that relearning the skill does not start with an
        // active field. It also strips the reach modifier, because applyBoundlessReach can no
        // longer remove it once the skill is gone.
        instance.getOrCreateTag().remove(GRAVITY_ACTIVE);
        instance.getOrCreateTag().remove(GRAVITY_UNTIL);
        instance.getOrCreateTag().remove(GRAVITY_DAMAGE_TICK);
        removeModifier(entity, Attributes.ENTITY_INTERACTION_RANGE, BOUNDLESS_REACH);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        // Allied targets skip even the superclass handling. Every path through this method returns
        // true.
        if (MisariaAllyHelper.isProtected(user, target)) {
            return true;
        }
        super.onDamageEntity(instance, user, target, source, damage);
        // Boundless only applies while toggled and below the configured health threshold. For
        // example, with a threshold of 0.5 at 40 max health the user must be under 20.
        if (!instance.isToggled() || user.getHealth() >= user.getMaxHealth()
                * MisariaConfig.VALUES.north.boundlessHealthThreshold.get().floatValue()) {
            return true;
        }
        // Only the user's own direct hits qualify, so projectiles the user fired do not. The hit
        // must also be physical and must not be a source this skill created itself. Example: a 10
        // damage hit with a multiplier of 2.5 becomes 25.
        if (source.getDirectEntity() == user && TensuraDamageHelper.isPhysicalAttack(source) && !isOwnInternalSource(instance, source)) {
            float boundlessDamage = damage.get() * MisariaConfig.VALUES.north.boundlessDamageMultiplier.get().floatValue();
            // A Tensura source can be changed in place: the amount is raised and the hit is made
            // undodgeable.
            if (source instanceof TensuraDamageSource tensura) {
                damage.set(boundlessDamage);
                tensura.tensura$setDodgeBypass();
            } else {
                // Other sources are replaced by a fresh undodgeable hit. invulnerableTime is
                // cleared first so the target's hurt cooldown does not swallow this second hit. If
                // it lands, the original damage is zeroed so the target is not hit twice. If it
                // does not land, the boosted amount goes on the original event instead.
                DamageSource unavoidable = createSource(instance, user, DamageTypes.PLAYER_ATTACK, INTERNAL_BOUNDLESS_PRIMARY_MODE);
                if (unavoidable instanceof TensuraDamageSource tensuraSource) {
                    tensuraSource.tensura$setDodgeBypass();
                }
                target.invulnerableTime = 0;
                if (target.hurt(unavoidable, boundlessDamage)) {
                    damage.set(0.0F);
                } else {
                    damage.set(boundlessDamage);
                }
            }
            // Several qualifying hits in one game tick would each start a sweep, and the stored
            // tick lets only the first one through. The stored tick is marked dirty so the gate is
            // saved with the instance.
            long gameTime = user.level().getGameTime();
            // Sweep at most once per game tick.
            if (instance.getOrCreateTag().getLong(BOUNDLESS_SWEEP_TICK) != gameTime) {
                instance.getOrCreateTag().putLong(BOUNDLESS_SWEEP_TICK, gameTime);
                instance.markDirty();
                performBoundlessSweep(instance, user, target, boundlessDamage);
            }
            return true;
        }
        return true;
    }

    @Override
    protected double battlewillMultiplier(ManasSkillInstance instance, LivingEntity user) {
        // The mastered and unmastered values come from separate config entries.
        return instance.isMastered(user)
                ? MisariaConfig.VALUES.north.northBattlewillMultiplierMastered.get()
                : MisariaConfig.VALUES.north.northBattlewillMultiplier.get();
    }


    /// While World-Line Distortion is active, incoming projectiles are frozen in place
    /// and taken over by the user until their release tick.
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity user, EntityHitResult hitResult, Projectile projectile,
                                Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        // On the client, or once game time reaches WORLD_LINE_UNTIL, projectiles pass untouched. A
        // missing key reads as 0, so capture is off by default.
        if (user.level().isClientSide || user.level().getGameTime() >= instance.getOrCreateTag().getLong(WORLD_LINE_UNTIL)) {
            return;
        }
        // The user's own shots are left alone, as are projectiles that already carry an owner key.
        // That key means another capture holds the projectile, and skipping it stops the
        // projectile being captured twice.
        if (projectile.getOwner() == user || projectile.getPersistentData().hasUUID(PROJECTILE_OWNER)) {
            return;
        }
        if (projectile.getOwner() instanceof LivingEntity owner && MisariaAllyHelper.isProtected(user, owner)) {
            return;
        }
        // The incoming state is saved so it can be restored on release. Speed is floored at 0.1,
        // so a projectile moving at 0.04 is stored as 0.1.
        CompoundTag data = projectile.getPersistentData();
        data.putUUID(PROJECTILE_OWNER, user.getUUID());
        data.putLong(PROJECTILE_RELEASE, user.level().getGameTime() + MisariaConfig.VALUES.north.worldLineFreezeTicks.get().intValue());
        Vec3 incomingMotion = projectile.getDeltaMovement();
        data.putDouble(PROJECTILE_SPEED, Math.max(0.1, incomingMotion.length()));
        data.putDouble(PROJECTILE_MOTION_X, incomingMotion.x);
        data.putDouble(PROJECTILE_MOTION_Y, incomingMotion.y);
        data.putDouble(PROJECTILE_MOTION_Z, incomingMotion.z);
        data.putBoolean(PROJECTILE_NO_GRAVITY, projectile.isNoGravity());
        // The user becomes the owner, so the relaunched projectile counts as the user's. It is
        // pinned at the impact point with no motion or gravity until tickCapturedProjectile
        // releases it.
        projectile.setOwner(user);
        projectile.setNoGravity(true);
        projectile.setDeltaMovement(Vec3.ZERO);
        projectile.setPos(hitResult.getLocation());
        projectile.setInvisible(false);
        // Setting PASS with no deflection means the hit does not proceed against the user and the
        // projectile does not bounce.
        result.set(EntityEvents.ProjectileHitResult.PASS);
        deflection.set(ProjectileDeflection.NONE);
        // The user gains one mastery point for each projectile captured.
        instance.addMasteryPoint(user);
        ReflectionVfx.activate(user, instance, ReflectionVfx.Profile.WORLD_LINE);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.REFLECTION.get(), ABILITY_SOUND, 1.0F, 0.65F);
        TensuraParticleHelper.addServerParticlesAroundSelf(
                projectile, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 0.4, 14);
    }

    private void toggleGravityDominion(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        // The energy check applies only when turning the field on. Switching it off is always
        // allowed, which matches the cooldown exception in onPressed.
        boolean enable = !tag.getBoolean(GRAVITY_ACTIVE);
        if (enable && EnergyHelper.isOutOfEnergy(user, instance, GRAVITY_DOMINION_MODE)) {
            return;
        }
        tag.putBoolean(GRAVITY_ACTIVE, enable);
        // The first pulse is scheduled one interval ahead in both directions. For example, a 2
        // second pulse gives now + 40 ticks.
        tag.putLong(GRAVITY_DAMAGE_TICK, user.level().getGameTime() + MisariaConfig.VALUES.north.gravityDominionPulseSeconds.get() * 20L);
        if (enable) {
            // The expiry is now + duration × 20 ticks, so 30 seconds gives now + 600.
            int duration = instance.isMastered(user)
                    ? MisariaConfig.VALUES.north.gravityDominionDurationMasteredSeconds.get()
                    : MisariaConfig.VALUES.north.gravityDominionDurationSeconds.get();
            tag.putLong(GRAVITY_UNTIL, user.level().getGameTime() + duration * 20L);
        } else {
            // An early release uses the separate "early" cooldown entries. Natural expiry in
            // tickGravityDominion uses the normal ones.
            tag.remove(GRAVITY_UNTIL);
            instance.setCoolDown(instance.isMastered(user)
                    ? MisariaConfig.VALUES.north.gravityDominionEarlyCooldownMasteredSeconds.get()
                    : MisariaConfig.VALUES.north.gravityDominionEarlyCooldownSeconds.get(), GRAVITY_DOMINION_MODE);
        }
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                enable ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.BUFF_DEACTIVATE.get(),
                ABILITY_SOUND, 1.0F, enable ? 0.7F : 1.1F);
        if (user instanceof Player player) {
            // Passing true shows the text above the hotbar instead of in chat.
            player.displayClientMessage(Component.literal(enable ? "Gravity Dominion activated." : "Gravity Dominion released.")
                    .withStyle(enable ? ChatFormatting.DARK_PURPLE : ChatFormatting.GRAY), true);
        }
    }

    private void tickGravityDominion(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        // The on flag is read before anything else, so an inactive field costs only one tag read
        // on each tick.
        if (!tag.getBoolean(GRAVITY_ACTIVE) || user.level().isClientSide) {
            return;
        }
        double dominionRadius = MisariaConfig.VALUES.north.gravityDominionRadius.get();
        // A box query is followed by a true sphere test, so entities in the box corners beyond the
        // radius are excluded.
        AABB area = user.getBoundingBox().inflate(dominionRadius);
        List<LivingEntity> targets = user.level().getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate.isAlive() && candidate.distanceToSqr(user) <= dominionRadius * dominionRadius
                        && !MisariaAllyHelper.isProtected(user, candidate));
        long now = user.level().getGameTime();
        // Expiry is checked after the target query, but no target is affected on the tick it ends.
        // The field turns off, the normal cooldown starts, and the method returns.
        if (now >= tag.getLong(GRAVITY_UNTIL)) {
            tag.putBoolean(GRAVITY_ACTIVE, false);
            tag.remove(GRAVITY_UNTIL);
            instance.setCoolDown(instance.isMastered(user)
                    ? MisariaConfig.VALUES.north.gravityDominionCooldownMasteredSeconds.get()
                    : MisariaConfig.VALUES.north.gravityDominionCooldownSeconds.get(), GRAVITY_DOMINION_MODE);
            instance.markDirty();
            user.level().playSound(null, user.blockPosition(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), ABILITY_SOUND, 1.0F, 0.75F);
            return;
        }
        // This is decided once per tick, so every target in range shares the same pulse. The next
        // pulse is scheduled once, after the loop.
        boolean damagePulse = now >= tag.getLong(GRAVITY_DAMAGE_TICK);
        for (LivingEntity target : targets) {
            // Nullification exempts a target from both slowing and damage. Resistance only lowers
            // the slowness amplifier from 5 to 2.
            if (SkillUtils.hasSkill(target, ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get())) {
                continue;
            }
            boolean gravityResistant = SkillUtils.hasSkill(target, ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
            if (!FightingGodHooks.blocksCrowdControl(target)) {
                MobEffectInstance slow = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                int amplifier = gravityResistant ? 2 : 5;
                // A 10 tick slowness is reapplied only when it is missing, weaker, or has 5 or
                // fewer ticks left. This keeps the effect continuous without replacing it on every
                // tick.
                if (slow == null || slow.getAmplifier() < amplifier || slow.getDuration() <= 5) {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, amplifier, true, false, false));
                }
                Vec3 movement = target.getDeltaMovement();
                // Upward motion is cancelled so targets cannot jump or rise out of the field.
                // hurtMarked makes the new velocity sync to the client.
                if (movement.y > 0.0) {
                    target.setDeltaMovement(movement.x, 0.0, movement.z);
                    target.hurtMarked = true;
                }
            }
            if (damagePulse) {
                DamageSource gravity = createSource(instance, user, TensuraDamageTypes.GRAVITY_PRESS, GRAVITY_DOMINION_MODE);
                if (gravity instanceof TensuraDamageSource tensura) {
                    tensura.tensura$setDodgeBypass();
                }
                float cap = (float) (instance.isMastered(user)
                        ? MisariaConfig.VALUES.north.gravityDominionDamageCapMastered.get().doubleValue()
                        : MisariaConfig.VALUES.north.gravityDominionDamageCap.get().doubleValue());
                // Damage is min(cap, base + √maxEP / divisor). For example, with base 4, max EP
                // 10000 (√ = 100) and divisor 20, that is 4 + 5 = 9, so a cap of 8 gives 8.
                float gravityDamage = (float) Math.min(cap, MisariaConfig.VALUES.north.gravityDominionBaseDamage.get()
                        + Math.sqrt(EpQueries.maximum(user)) / MisariaConfig.VALUES.north.gravityDominionEpDivisor.get());
                target.hurt(gravity, gravityDamage);
            }
        }
        // A pulse grants one mastery point no matter how many targets were hit, including none.
        if (damagePulse) {
            tag.putLong(GRAVITY_DAMAGE_TICK, now + MisariaConfig.VALUES.north.gravityDominionPulseSeconds.get() * 20L);
            instance.addMasteryPoint(user);
            instance.markDirty();
        }
        // The wave visual is spawned every 5 game ticks.
        if (now % 5L == 0L) {
            TensuraParticleHelper.spawnServerParticles(user.level(),
                    TensuraParticleUtils.getPurpleWave(1.0F, 15.0F, 0.0F, false), user.getX(), user.getY() + 0.2, user.getZ());
        }
    }

    private void activateWorldLine(ManasSkillInstance instance, LivingEntity user) {
        if (EnergyHelper.isOutOfEnergy(user, instance, WORLD_LINE_DISTORTION_MODE)) {
            return;
        }
        // The window lasts duration × 20 ticks. The cooldown starts at activation, so it runs down
        // during the window.
        instance.getOrCreateTag().putLong(WORLD_LINE_UNTIL,
                user.level().getGameTime() + MisariaConfig.VALUES.north.worldLineDurationSeconds.get() * 20L);
        instance.setCoolDown(instance.isMastered(user)
                ? MisariaConfig.VALUES.north.worldLineCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.north.worldLineCooldownSeconds.get(), WORLD_LINE_DISTORTION_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(),
                ABILITY_SOUND, 1.0F, 1.35F);
        TensuraParticleHelper.spawnServerParticles(user.level(),
                TensuraParticleUtils.getPurpleWave(1.0F, user.getBbWidth() * 6.0F, 0.0F, false), user.getX(),
                user.getY() + user.getBbHeight() * 0.5, user.getZ());
    }

    public static void tickCapturedProjectile(Projectile projectile) {
        // Only the projectile's persistent data is used here, with no skill instance. Projectiles
        // without the owner key, and any call on the client, are ignored.
        CompoundTag data = projectile.getPersistentData();
        if (!data.hasUUID(PROJECTILE_OWNER) || projectile.level().isClientSide) {
            return;
        }
        // Until release, motion is zeroed and gravity turned off again on every tick. hasImpulse
        // and hurtMarked push that frozen state to clients.
        if (projectile.level().getGameTime() < data.getLong(PROJECTILE_RELEASE)) {
            projectile.setDeltaMovement(Vec3.ZERO);
            projectile.setNoGravity(true);
            projectile.hasImpulse = true;
            projectile.hurtMarked = true;
            return;
        }
        // The capturer is looked up by UUID and must be alive. If it cannot be found, the
        // projectile is still released, without homing and without changing its owner.
        LivingEntity user = null;
        if (projectile.level() instanceof ServerLevel level
                && level.getEntity(data.getUUID(PROJECTILE_OWNER)) instanceof LivingEntity living
                && living.isAlive()) {
            user = living;
        }
        Vec3 original = new Vec3(data.getDouble(PROJECTILE_MOTION_X),
                data.getDouble(PROJECTILE_MOTION_Y),
                data.getDouble(PROJECTILE_MOTION_Z));
        LivingEntity target = user == null ? null : nearestHostile(user, projectile.position(),
                MisariaConfig.VALUES.north.worldLineTargetRange.get().doubleValue());
        // Direction is chosen in three steps. The first choice is the eye of the nearest
        // non-protected entity within range. Otherwise the stored incoming motion is used if it is
        // not near zero (lengthSqr > 1e-6). Failing that, the projectile's look angle is used.
        Vec3 direction = target != null
                ? target.getEyePosition().subtract(projectile.position()).normalize()
                : original.lengthSqr() > 1.0E-6 ? original.normalize() : projectile.getLookAngle().normalize();
        // Speed is the stored speed times the multiplier, floored at 2.0. For example, 3.0 × 1.5 =
        // 4.5, while 0.1 × 1.5 = 0.15 is raised to 2.0.
        double speed = Math.max(2.0, data.getDouble(PROJECTILE_SPEED)
                * MisariaConfig.VALUES.north.worldLineReturnVelocityMultiplier.get());
        if (user != null) {
            projectile.setOwner(user);
        }
        // This restores whatever gravity setting the projectile had before capture.
        projectile.setNoGravity(data.getBoolean(PROJECTILE_NO_GRAVITY));
        projectile.setDeltaMovement(direction.scale(speed));
        projectile.setInvisible(false);
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        // Visual flare when World-Line sends a captured projectile back out.
        if (user != null) {
            // The flare uses the capturer's first learned instance of this skill, found by
            // scanning the learned skills.
            LivingEntity reflectionOwner = user;
            SkillAPI.getSkillsFrom(reflectionOwner).getLearnedSkills().stream()
                    .filter(learned -> learned.getSkill() instanceof NorthGodKalmanSkill)
                    .findFirst()
                    .ifPresent(learned -> ReflectionVfx.reflect(reflectionOwner, learned, ReflectionVfx.Profile.WORLD_LINE));
        }
        // Removing the keys ends the capture, so isWorldLineCaptured turns false. The projectile
        // keeps the user as owner, so the user's own World-Line will not seize it again.
        clearWorldLineData(data);
        projectile.level().playSound(null, projectile.getX(), projectile.getY(), projectile.getZ(),
                net.minecraft.sounds.SoundEvents.TRIDENT_THROW, ABILITY_SOUND, 0.8F, 1.4F);
        TensuraParticleHelper.addServerParticlesAroundSelf(
                projectile, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 0.4, 20);
    }

    public static boolean isWorldLineCaptured(Projectile projectile) {
        // This is true from capture until release, for as long as the owner key is present.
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

    private void activateSingularity(ManasSkillInstance instance, LivingEntity user) {
        if (EnergyHelper.isOutOfEnergy(user, instance, GRAVITY_SINGULARITY_MODE)) {
            return;
        }
        // The carrier starts invisible and flagged, and is fired along the user's view at speed
        // 1.75 with inaccuracy 0.15.
        SingularityProjectile projectile = new SingularityProjectile(user.level(), user);
        projectile.setInvisible(true);
        projectile.getPersistentData().putBoolean(SINGULARITY_PROJECTILE, true);
        projectile.shootFromRotation(user, user.getXRot(), user.getYRot(), 0.0F, 1.75F, 0.15F);
        user.level().addFreshEntity(projectile);
        if (user.level() instanceof ServerLevel level) {
            // Forward-cast space circle at the user.
            NativeCircleVfx.forward(level, user, instance,
                    MagicCircleVariant.SPACE, 2.75F, 12, 1.1);
        }
        // The cooldown and mastery point are applied at launch, before the carrier has hit
        // anything.
        instance.setCoolDown(instance.isMastered(user)
                ? MisariaConfig.VALUES.north.singularityCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.north.singularityCooldownSeconds.get(), GRAVITY_SINGULARITY_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.CAST_DARK.get(),
                ABILITY_SOUND, 2.0F, 0.55F);
    }

    public static boolean handleSingularityImpact(Projectile projectile, HitResult hit) {
        // Returning false tells the caller this was not a singularity carrier, so normal handling
        // should go on.
        if (!projectile.getPersistentData().getBoolean(SINGULARITY_PROJECTILE)) {
            return false;
        }
        // The flag is cleared before arming, so a second hit report for the same carrier cannot
        // arm again.
        projectile.getPersistentData().remove(SINGULARITY_PROJECTILE);
        if (!projectile.level().isClientSide && projectile.getOwner() instanceof LivingEntity owner) {
            SkillAPI.getSkillsFrom(owner).getLearnedSkills().stream()
                    .filter(learned -> learned.getSkill() instanceof NorthGodKalmanSkill)
                    .findFirst()
                    .ifPresent(learned -> armSingularity(learned, owner, hit));
        }
        // The carrier is discarded on both sides, and the method reports true, whether or not an
        // owner with the skill was found.
        projectile.discard();
        return true;
    }

    private static void armSingularity(ManasSkillInstance instance, LivingEntity owner, HitResult hit) {
        Vec3 center = hit.getLocation();
        // On a block hit, the center is pushed 1.25 blocks out along the struck face. Hitting the
        // top face at y = 64.0 gives a core at y = 65.25 instead of inside the block.
        if (hit instanceof BlockHitResult blockHit) {
            center = center.add(Vec3.atLowerCornerOf(blockHit.getDirection().getNormal()).scale(1.25));
        }
        // State lives in the owner's skill tag, so each instance has at most one singularity, and
        // re-arming overwrites the previous one.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(SINGULARITY_UNTIL,
                owner.level().getGameTime() + MisariaConfig.VALUES.north.singularityDurationSeconds.get() * 20L);
        tag.putDouble(SINGULARITY_X, center.x);
        tag.putDouble(SINGULARITY_Y, center.y);
        tag.putDouble(SINGULARITY_Z, center.z);
        tag.putString(SINGULARITY_DIMENSION, owner.level().dimension().location().toString());
        // Setting the damage tick to now makes the first tickSingularity call deal a pulse at
        // once.
        tag.putLong(SINGULARITY_DAMAGE_TICK, owner.level().getGameTime());
        instance.markDirty();
        owner.level().playSound(null, center.x, center.y, center.z, TensuraSoundEvents.CAST_DARK.get(),
                ABILITY_SOUND, 2.5F, 0.45F);
        if (owner.level() instanceof ServerLevel level) {
            // Floor space circle at the singularity for its full duration.
            NativeCircleVfx.floor(level, owner, instance,
                    MagicCircleVariant.SPACE, center, 4.0F,
                    MisariaConfig.VALUES.north.singularityDurationSeconds.get() * 20);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, 70, 1.2, 1.2, 1.2, 0.02);
            // The ring uses the same mastered or unmastered radius that tickSingularity uses for
            // its pull area.
            float radius = (float) (instance.isMastered(owner)
                    ? MisariaConfig.VALUES.north.singularityRadiusMastered.get().doubleValue()
                    : MisariaConfig.VALUES.north.singularityRadius.get().doubleValue());
            TensuraParticleHelper.spawnServerParticles(level,
                    TensuraParticleUtils.getBlackWave(1.0F, radius, 0.0F, true), center.x, center.y, center.z);
        }
    }

    private void tickSingularity(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        long until = tag.getLong(SINGULARITY_UNTIL);
        // An UNTIL of 0 or less means no singularity is armed.
        if (until <= 0L || user.level().isClientSide) {
            return;
        }
        long now = user.level().getGameTime();
        // The singularity ends when time runs out or when the user is in a different dimension,
        // with dimensions compared as id strings. Leaving the dimension does not pause it; the
        // state is cleared.
        if (now >= until || !user.level().dimension().location().toString().equals(tag.getString(SINGULARITY_DIMENSION))) {
            tag.putLong(SINGULARITY_UNTIL, 0L);
            tag.remove(SINGULARITY_DIMENSION);
            instance.markDirty();
            return;
        }
        Vec3 center = new Vec3(tag.getDouble(SINGULARITY_X), tag.getDouble(SINGULARITY_Y), tag.getDouble(SINGULARITY_Z));
        double radius = instance.isMastered(user)
                ? MisariaConfig.VALUES.north.singularityRadiusMastered.get()
                : MisariaConfig.VALUES.north.singularityRadius.get();
        double radiusSqr = radius * radius;
        boolean damagePulse = now >= tag.getLong(SINGULARITY_DAMAGE_TICK);
        AABB area = new AABB(center, center).inflate(radius);
        // The first argument to getEntities excludes the user, and the sphere test trims the box.
        // isProtectedEntity also spares allies' projectiles, while other non-living entities are
        // pulled.
        List<Entity> targets = user.level().getEntities(user, area,
                candidate -> candidate.isAlive() && candidate.distanceToSqr(center) <= radiusSqr
                        && !isProtectedEntity(user, candidate));
        for (Entity target : targets) {
            // Nullification exempts a target from both pull and core damage. Resistance only
            // scales the pull by 0.35.
            boolean gravityNullified = target instanceof LivingEntity living
                    && SkillUtils.hasSkill(living, ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
            if (gravityNullified) {
                continue;
            }
            Vec3 difference = center.subtract(target.position());
            double distance = difference.length();
            if (!(target instanceof LivingEntity crowdTarget)
                    || !FightingGodHooks.blocksCrowdControl(crowdTarget)) {
                double resistanceScale = target instanceof LivingEntity resistantTarget
                        && SkillUtils.hasSkill(resistantTarget, ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get()) ? 0.35 : 1.0;
                // Targets within 1.25 blocks are snapped to the center and held still. Targets
                // further out get a velocity toward it.
                if (distance <= 1.25) {
                    target.setPos(center);
                    target.setDeltaMovement(Vec3.ZERO);
                } else {
                    // Pull grows stronger the closer the target is to the core.
                    double force = (0.55 + (1.0 - Math.min(1.0, distance / radius)) * 1.45) * resistanceScale;
                    target.setDeltaMovement(difference.normalize().scale(force));
                }
                target.hurtMarked = true;
            }
            // Core damage reaches only living targets inside the core radius, and only on a pulse
            // tick. Targets that block crowd control still take it. invulnerableTime is cleared so
            // the hurt cooldown cannot absorb the pulse.
            if (target instanceof LivingEntity coreTarget && distance <= MisariaConfig.VALUES.north.singularityCoreRadius.get()
                    && damagePulse) {
                DamageSource gravity = createSource(instance, user, TensuraDamageTypes.GRAVITY_PRESS, GRAVITY_SINGULARITY_MODE);
                coreTarget.invulnerableTime = 0;
                coreTarget.hurt(gravity, (float) (instance.isMastered(user)
                        ? MisariaConfig.VALUES.north.singularityCoreDamageMastered.get().doubleValue()
                        : MisariaConfig.VALUES.north.singularityCoreDamage.get().doubleValue()));
            }
        }
        if (damagePulse) {
            // The next pulse comes one interval later, so an interval of 1 second means a pulse
            // every 20 ticks.
            tag.putLong(SINGULARITY_DAMAGE_TICK, now + MisariaConfig.VALUES.north.singularityDamageIntervalSeconds.get() * 20L);
            instance.markDirty();
        }
        if (user.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, 35, 2.0, 2.0, 2.0, 0.25);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, 10, 0.4, 0.4, 0.4, 0.01);
        }
    }

    private void applyBoundlessReach(ManasSkillInstance instance, LivingEntity user) {
        AttributeInstance reach = user.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (reach == null) {
            return;
        }
        // This uses the same toggle and health-threshold test as onDamageEntity, so extended reach
        // and boosted hits turn on and off together.
        boolean active = instance.isToggled() && user.getHealth() < user.getMaxHealth()
                * MisariaConfig.VALUES.north.boundlessHealthThreshold.get().floatValue();
        if (active && !reach.hasModifier(BOUNDLESS_REACH)) {
            // ADD_MULTIPLIED_TOTAL with an amount of (multiplier − 1) scales the final value. For
            // example, a multiplier of 2.0 adds +1.0 and turns a reach of 3 into 6. The modifier
            // is added or removed only when the state changes, so the same id is never added
            // twice.
            reach.addTransientModifier(new AttributeModifier(BOUNDLESS_REACH,
                    MisariaConfig.VALUES.north.boundlessReachMultiplier.get() - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!active && reach.hasModifier(BOUNDLESS_REACH)) {
            reach.removeModifier(BOUNDLESS_REACH);
        }
    }

    private void performBoundlessSweep(ManasSkillInstance instance, LivingEntity user,
                                       LivingEntity primaryTarget, float damage) {
        // The sweep reaches at least 6 blocks. The box spans ±reach horizontally and ±2
        // vertically, and a spherical distance test then trims it.
        double reach = Math.max(6.0, user.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
        AABB area = user.getBoundingBox().inflate(reach, 2.0, reach);
        DamageSource sweepSource = createSource(instance, user, DamageTypes.PLAYER_ATTACK, INTERNAL_BOUNDLESS_SWEEP_MODE);
        if (sweepSource instanceof TensuraDamageSource tensura) {
            tensura.tensura$setDodgeBypass();
        }
        // The primary target is excluded because it already took the boosted hit. Every other
        // non-protected living entity takes that same amount, with its hurt cooldown cleared
        // first.
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate != primaryTarget && candidate.distanceToSqr(user) <= reach * reach
                        && !MisariaAllyHelper.isProtected(user, candidate))) {
            target.invulnerableTime = 0;
            target.hurt(sweepSource, damage);
        }
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, ABILITY_SOUND, 1.4F, 0.75F);
        TensuraParticleHelper.spawnServerParticles(user.level(),
                TensuraParticleUtils.getGoldWave(1.0F, (float) reach, 0.0F, false),
                user.getX(), user.getY() + user.getBbHeight() * 0.5, user.getZ());
        // Blocks are broken within the smaller of the configured radius and the sweep reach.
        breakBoundlessBlocks(instance, user, Math.min(MisariaConfig.VALUES.north.boundlessBlockBreakRadius.get(), reach));
    }

    private static void breakBoundlessBlocks(ManasSkillInstance instance, LivingEntity user, double radius) {
        // Nothing breaks on the client or when the skill-griefing game rule forbids it.
        if (!(user.level() instanceof ServerLevel level) || !TensuraGameRules.canSkillGrief(level)) {
            return;
        }
        BlockPos origin = user.blockPosition();
        // This walks a disc around the user's block and two layers up, at y and y + 1. For
        // example, radius 2.5 checks x and z from −3 to 3 and keeps cells where x² + z² ≤ 6.25.
        int horizontal = (int) Math.ceil(radius);
        Set<BlockPos> processed = new HashSet<>();
        for (int x = -horizontal; x <= horizontal; x++) {
            for (int z = -horizontal; z <= horizontal; z++) {
                if (x * x + z * z > radius * radius) {
                    continue;
                }
                for (int y = 0; y <= 1; y++) {
                    BlockPos pos = origin.offset(x, y, z);
                    if (!processed.add(pos)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    // Skipped blocks are air, the two block tags, unbreakable blocks (destroy
                    // speed below 0), anything with a block entity, and positions
                    // TerrainProtection refuses.
                    if (state.isAir()
                            || state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                            || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                            || state.getDestroySpeed(level, pos) < 0.0F
                            || level.getBlockEntity(pos) != null
                            || !TerrainProtection.allows(level, pos, null, instance, user)) {
                        continue;
                    }
                    // Broken blocks drop items and name the user as the breaker. Only a successful
                    // break is reported back to TerrainProtection.
                    if (level.destroyBlock(pos, true, user)) {
                        TerrainProtection.changed(level, pos, instance, user);
                    }
                }
            }
        }
    }

    private static LivingEntity nearestHostile(LivingEntity user, Vec3 origin, double range) {
        // The search uses a cube around the origin, so an entity in a corner up to range × √3 away
        // can be chosen. The closest match by squared distance wins, and the result is null when
        // nothing qualifies.
        return user.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(origin, origin).inflate(range),
                        candidate -> candidate.isAlive() && !MisariaAllyHelper.isProtected(user, candidate))
                .stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(origin)))
                .orElse(null);
    }

    private static boolean isProtectedEntity(LivingEntity owner, Entity target) {
        // The owner, allied living entities, and projectiles whose living owner is allied count as
        // protected. Every other entity does not.
        if (target == owner) {
            return true;
        }
        if (target instanceof LivingEntity living) {
            return MisariaAllyHelper.isProtected(owner, living);
        }
        return target instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity projectileOwner
                && MisariaAllyHelper.isProtected(owner, projectileOwner);
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        // A missing attribute is tolerated, so entities without interaction range are skipped
        // quietly.
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /// Snowball-based carrier that arms the singularity where it lands.
    private static final class SingularityProjectile extends Snowball {
        private SingularityProjectile(Level level, LivingEntity owner) {
            super(level, owner);
        }

        /**
         * On the server, every other tick, the carrier leaves a particle trail, since the
         * projectile itself is invisible.
         */
        @Override
        public void tick() {
            super.tick();
            if (level() instanceof ServerLevel server && tickCount % 2 == 0) {
                server.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY(), getZ(), 4, 0.12, 0.12, 0.12, 0.02);
                server.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 1, 0.04, 0.04, 0.04, 0.0);
            }
        }

        /**
         * super.onHit is not called, so the usual snowball hit handling does not run.
         * handleSingularityImpact removes the carrier instead.
         */
        @Override
        protected void onHit(HitResult result) {
            NorthGodKalmanSkill.handleSingularityImpact(this, result);
        }
    }
}
