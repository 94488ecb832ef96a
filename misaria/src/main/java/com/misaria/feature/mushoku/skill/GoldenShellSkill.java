/*
 * Implements a two-mode skill with three parts: a toggled passive that regenerates health and
 * reshapes the body, a delayed area ground strike, and a timed window in which incoming physical
 * or magic damage can be nullified. Its state lives in the skill instance's tag as game-time
 * deadlines for combat end, strike time and window end. fastTick compares these against the
 * current game time each tick to pulse heals, land the strike and close the window. Server-side
 * key presses set the deadlines and cooldowns, and the damage hooks push the combat deadline
 * forward and boost ordinary melee hits. Protected hooks such as getBodyScale,
 * getHeavyImpactDamage, getHeavyImpactFragilityAmplifier and fastTickFamily let subclasses change
 * the numbers and add per-tick behaviour.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.combat.OwnedAttributeModifiers;
import com.misaria.shared.persistence.MisariaPlayerData;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.terrain.TerrainProtection;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Base skill whose protected constructor and overridable hooks let subclasses reuse the tick,
 * strike and nullification flow with a different skill type and tuning.
 */
public class GoldenShellSkill extends Skill {
    /**
     * Mode indices used by onPressed and getModeId; getModes reports exactly these two.
     */
    public static final int HEAVY_IMPACT_MODE = 0, KINETIC_ABSORB_MODE = 1;
    /**
     * Game time until which the holder counts as in combat. A missing key reads as 0, so a fresh
     * instance starts out of combat.
     */
    protected static final String COMBAT_UNTIL = "misaria_golden_shell_combat_until";
    /**
     * Game time at which a pending strike lands. Any value above 0 means a windup is in progress
     * and blocks starting another.
     */
    protected static final String HEAVY_IMPACT_AT = "misaria_heavy_impact_at";
    protected static final String HEAVY_IMPACT_STARTED = "misaria_heavy_impact_started";
    /**
     * Mode saved at windup so that finishHeavyImpact builds its damage source with the mode that
     * started it.
     */
    protected static final String HEAVY_IMPACT_MODE_TAG = "misaria_heavy_impact_mode";
    protected static final String KINETIC_ABSORB_UNTIL = "misaria_kinetic_absorb_until";
    protected static final String KINETIC_SHIELD_EXPIRES = "misaria_kinetic_shield_expires";
    /**
     * The three legacy shield keys are only read and cleared here, by clearLegacyKineticShield.
     */
    protected static final String KINETIC_SHIELD_BASE = "misaria_kinetic_shield_base";
    protected static final String KINETIC_SHIELD_GAINED = "misaria_kinetic_shield_gained";
    protected static final String METALLIC_REGENERATION_ACTIVE = "misaria_metallic_regeneration_active";
    /**
     * Last game time fastTick ran, used to drop repeat calls within the same tick.
     */
    private static final String FAST_TICK_LAST = "misaria_golden_body_fast_tick_last";
    public static final String PHYSICAL_DAMAGE_ENDURED = "misaria_golden_shell_physical_damage_endured";
    /**
     * Fixed modifier ids, so each periodic reapply targets the same modifier and removal can find
     * it.
     */
    protected static final ResourceLocation BODY_ARMOR = id("golden_shell_body_armor"),
            BODY_SCALE = id("badigadi_body_scale"), BODY_ATTACK_SPEED = id("golden_body_attack_speed");

    public GoldenShellSkill() { this(SkillType.UNIQUE); }
    protected GoldenShellSkill(SkillType type) { super(type); }

    @Override public int getMaxMastery() { return 100; }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/golden_shell.png"); }

    @Override public int getModes(ManasSkillInstance instance) { return 2; }

    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        // floorMod wraps in both directions: from mode 0 with reverse, -1 becomes 1; from mode 1
        // forward, 2 becomes 0.
        return Math.floorMod(current + (reverse ? -1 : 1), getModes(instance));
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            // Any mode other than KINETIC_ABSORB_MODE falls through to the heavy impact label.
            case KINETIC_ABSORB_MODE -> "golden_shell.kinetic_absorb";
            default -> "golden_shell.heavy_impact";
        };
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Moves a regeneration flag stored under the old key into the instance's toggled state,
        // then deletes the key so the move happens only once.
        if (instance.getOrCreateTag().contains(METALLIC_REGENERATION_ACTIVE)) {
            instance.setToggled(instance.getOrCreateTag().getBoolean(METALLIC_REGENERATION_ACTIVE));
            instance.getOrCreateTag().remove(METALLIC_REGENERATION_ACTIVE); instance.markDirty();
        }
        // The body armor and scale are applied at once on learning, instead of waiting for the
        // next 20-tick pass in fastTick.
        applyBaseBody(entity, getBodyScale(instance, entity));
    }

    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        // Both abilities write tag deadlines and cooldowns, so they start only on the server.
        if (entity.level().isClientSide) return;
        if (activeMode == KINETIC_ABSORB_MODE) startKineticAbsorb(instance, entity, activeMode);
        else if (activeMode == HEAVY_IMPACT_MODE) startHeavyImpact(instance, entity, activeMode);
    }

    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) { fastTick(instance, entity); }

    /**
     * Public and final so callers other than onTick can drive it; the FAST_TICK_LAST guard keeps
     * the work to once per game tick whichever caller arrives first.
     */
    public final void fastTick(ManasSkillInstance instance, LivingEntity entity) {
        long gameTime = entity.level().getGameTime();
        if (instance.getOrCreateTag().contains(FAST_TICK_LAST) && instance.getOrCreateTag().getLong(FAST_TICK_LAST) == gameTime) return;
        instance.getOrCreateTag().putLong(FAST_TICK_LAST, gameTime);
        // Runs every 20 ticks on both sides. The modifiers are reapplied each time, so config
        // changes and held-item changes are picked up.
        if (entity.tickCount % 20 == 0) {
            // Fragment entities lose the scale modifier instead of receiving it; armor and attack
            // speed are still not applied to them in this branch.
            if (FightingGodFragments.isFragment(entity)) removeModifier(entity, Attributes.SCALE, BODY_SCALE);
            else applyBaseBody(entity, getBodyScale(instance, entity));
            applyBodyAttackSpeed(instance, entity);
            // A player's hunger is held at or above the configured floor. This same floor also
            // gates the regeneration pulse below.
            int minimumFood = MisariaConfig.VALUES.goldenShellMinimumFood.get();
            if (entity instanceof Player player && player.getFoodData().getFoodLevel() < minimumFood)
                player.getFoodData().setFoodLevel(minimumFood);
        }
        if (!entity.level().isClientSide) {
            // max(1, ...) keeps the interval at least 20 ticks, so a configured 0 cannot cause a
            // modulo by zero. For example, 3 seconds gives a pulse every 60 ticks.
            int healTicks = Math.max(1, MisariaConfig.VALUES.goldenShellRegenerationIntervalSeconds.get()) * 20;
            // A pulse needs all of these: toggled on, out of combat, not under anti-regeneration,
            // below max health, and, for players, food at or above the floor.
            if (entity.tickCount % healTicks == 0 && isMetallicRegenerationActive(instance)
                    && isOutOfCombat(instance, entity) && !AntiRegenerationEffect.isActive(entity)
                    && entity.getHealth() < entity.getMaxHealth() && (!(entity instanceof Player player)
                    || player.getFoodData().getFoodLevel() >= MisariaConfig.VALUES.goldenShellMinimumFood.get())) {
                entity.heal(MisariaConfig.VALUES.goldenShellRegenerationPulse.get().floatValue());
            }
            long impactAt = instance.getOrCreateTag().getLong(HEAVY_IMPACT_AT);
            if (impactAt > 0L) {
                // During the windup, horizontal velocity is cut to 35% every tick, which pins the
                // user in place while vertical motion stays free.
                entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.35D, 1D, 0.35D));
                if (gameTime >= impactAt) finishHeavyImpact(instance, entity);
            }
            // Runs every server tick. When no legacy values are stored it changes nothing and does
            // not mark the instance dirty.
            clearLegacyKineticShield(instance, entity);
            long absorbUntil = instance.getOrCreateTag().getLong(KINETIC_ABSORB_UNTIL);
            // A missing key reads 0, so this finishes the window only once;
            // finishKineticNullification removes the key.
            if (absorbUntil > 0L && gameTime >= absorbUntil) finishKineticNullification(instance, entity);
        }
        fastTickFamily(instance, entity);
    }

    protected void fastTickFamily(ManasSkillInstance instance, LivingEntity entity) {}

    @Override public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Any incoming damage restarts the combat timer, which suspends regeneration and the
        // healing multiplier. The amount is left unchanged.
        markCombat(instance, entity);
        return true;
    }

    @Override public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                             DamageSource source, Changeable<Float> amount) {
        markCombat(instance, entity);
        // Only plain hits made by the holder in person are boosted. Projectiles and ability-driven
        // damage are excluded by isOrdinaryDirectMelee.
        if (amount.get() > 0F && isOrdinaryDirectMelee(entity, source)) {
            float multiplier = (float) (instance.isMastered(entity)
                    ? MisariaConfig.VALUES.goldenShellSizeMeleeMultiplierMastered.get()
                    : MisariaConfig.VALUES.goldenShellSizeMeleeMultiplier.get()).doubleValue();
            if (MisariaConfig.VALUES.goldenShellMultiplicativeDamage.get()) {
                // Multiplicative path, for example 10 damage × 1.5 × a per-skill multiplier of 1.0
                // gives 15.
                amount.set((float) (amount.get() * multiplier * MisariaConfig.damageMultiplier(instance.getSkillId())));
            } else {
                // Additive path, for example a configured 4 becomes 6 once mastered, so a
                // 10-damage hit becomes 16.
                double additive = MisariaConfig.VALUES.goldenShellAdditiveDamage.get()
                        * (instance.isMastered(entity) ? 1.5D : 1D);
                amount.set((float) (amount.get() + additive));
            }
        }
        return true;
    }

    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Tears down every piece of state this skill adds (shield absorption, nullification
        // window, and the armor, scale and attack speed modifiers) before the superclass forgets
        // the skill.
        clearLegacyKineticShield(instance, entity);
        instance.getOrCreateTag().remove(KINETIC_ABSORB_UNTIL);
        removeModifier(entity, Attributes.ARMOR, BODY_ARMOR);
        removeModifier(entity, Attributes.SCALE, BODY_SCALE);
        removeModifier(entity, Attributes.ATTACK_SPEED, BODY_ATTACK_SPEED);
        super.onForgetSkill(instance, entity);
    }

    /**
     * Scales healing ONLY while the skill is toggled on AND the entity is out of combat.
     */
    public static float modifyHealing(ManasSkillInstance instance, LivingEntity entity, float amount) {
        // For example, with a multiplier of 2 a 3-point heal becomes 6. While in combat or toggled
        // off, the 3 passes through unchanged.
        if (!isMetallicRegenerationActive(instance) || !isOutOfCombat(instance, entity)) return amount;
        return amount * MisariaConfig.VALUES.goldenShellHealingMultiplier.get().floatValue();
    }

    public static boolean isOutOfCombat(ManasSkillInstance instance, LivingEntity entity) {
        // Compares against the deadline set by markCombat; the boundary tick itself already counts
        // as out of combat.
        return entity.level().getGameTime() >= instance.getOrCreateTag().getLong(COMBAT_UNTIL);
    }

    public static double getPhysicalDamageEndured(ManasSkillInstance instance) {
        // Null instance yields 0; otherwise it is the running total kept by recordIncomingDamage.
        return instance == null ? 0D : instance.getOrCreateTag().getDouble(PHYSICAL_DAMAGE_ENDURED);
    }

    protected double getBodyScale(ManasSkillInstance instance, LivingEntity entity) {
        return MisariaConfig.VALUES.goldenShellBodyScale.get();
    }

    protected void startHeavyImpact(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Requires standing on ground, not in liquid, mode off cooldown, and no windup already
        // pending.
        if (!entity.onGround() || entity.isInLiquid() || instance.onCoolDown(mode)
                || instance.getOrCreateTag().getLong(HEAVY_IMPACT_AT) > 0L) return;
        long now = entity.level().getGameTime();
        instance.getOrCreateTag().putLong(HEAVY_IMPACT_STARTED, now);
        // Landing time is now plus the configured windup ticks; fastTick fires finishHeavyImpact
        // once game time reaches it.
        instance.getOrCreateTag().putLong(HEAVY_IMPACT_AT,
                now + MisariaConfig.VALUES.goldenShellHeavyImpactWindupTicks.get());
        instance.getOrCreateTag().putInt(HEAVY_IMPACT_MODE_TAG, mode);
        // The cooldown starts at windup, not when the strike lands.
        instance.setCoolDown(instance.isMastered(entity)
                ? MisariaConfig.VALUES.goldenShellHeavyImpactCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.goldenShellHeavyImpactCooldownSeconds.get(), mode);
        instance.markDirty();
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE, SoundSource.PLAYERS, 1.1F, 0.6F);
    }

    protected void startKineticAbsorb(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // A second press during an open window is ignored even when the cooldown has already
        // expired.
        if (instance.onCoolDown(mode) || isKineticAbsorbActive(instance, entity)) return;
        // Remove any absorption still recorded by the legacy shield before starting the nullification window.
        clearLegacyKineticShield(instance, entity);
        long now = entity.level().getGameTime();
        // Window end is an absolute game time. For example, 5 configured seconds gives 100 ticks
        // from now.
        instance.getOrCreateTag().putLong(KINETIC_ABSORB_UNTIL, now + getKineticAbsorbDurationTicks());
        instance.setCoolDown(instance.isMastered(entity)
                ? MisariaConfig.VALUES.goldenShellKineticCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.goldenShellKineticCooldownSeconds.get(), mode);
        // Mastery is awarded on activation, whether or not any damage is later nullified.
        instance.addMasteryPoint(entity);
        instance.markDirty();
        ImmortalArmorVfx.nullificationStart(entity, this instanceof FightingGodSkill);
    }

    protected boolean isKineticAbsorbActive(ManasSkillInstance instance, LivingEntity entity) {
        // A missing key reads 0, so this is false until a window is opened.
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong(KINETIC_ABSORB_UNTIL);
    }

    /**
     * Cancels incoming damage that the skill can nullify while the kinetic absorb window is active.
     */
    public final boolean nullifyIncomingDamage(ManasSkillInstance instance, LivingEntity entity,
                                               DamageSource source, float amount) {
        // Zero or negative damage, a closed window, or a source that canNullifyDamage rejects all
        // return false. A true result also restarts the combat timer.
        if (amount <= 0F || !isKineticAbsorbActive(instance, entity)) return false;
        if (!canNullifyDamage(instance, entity, source)) return false;
        markCombat(instance, entity);
        ImmortalArmorVfx.damageNullified(entity, source);
        return true;
    }

    /** Counts physical damage taken by the wearer for progression. */
    public final void recordIncomingDamage(ManasSkillInstance instance, LivingEntity entity,
                                           DamageSource source, float amount) {
        // Server only, and only for sources that isPhysicalDamage accepts. The amount is added as
        // given, with no cap.
        if (entity.level().isClientSide || amount <= 0F || !isPhysicalDamage(source)) return;
        instance.getOrCreateTag().putDouble(PHYSICAL_DAMAGE_ENDURED,
                instance.getOrCreateTag().getDouble(PHYSICAL_DAMAGE_ENDURED) + amount);
        // Players also accumulate the same amount in shared progress data under a fixed key.
        if (entity instanceof Player player) MisariaPlayerData.addProgressAmount(player, "physical_damage_survived", amount);
        instance.markDirty();
    }

    protected boolean canNullifyDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Protected so subclasses can widen or narrow which sources the window cancels.
        return isPhysicalDamage(source) || isMagicDamage(source);
    }

    protected int getKineticAbsorbDurationTicks() {
        // Config seconds converted to ticks at 20 per second.
        return MisariaConfig.VALUES.goldenShellKineticDurationSeconds.get() * 20;
    }

    protected float getHeavyImpactDamage(ManasSkillInstance instance, LivingEntity entity) {
        return (float) (instance.isMastered(entity)
                ? MisariaConfig.VALUES.goldenShellHeavyImpactDamageMastered.get()
                : MisariaConfig.VALUES.goldenShellHeavyImpactDamage.get()).doubleValue();
    }

    protected double getHeavyImpactRadius(ManasSkillInstance instance) {
        // The configured radius scaled by the per-skill range multiplier, for example 4 × 1.5 = 6
        // blocks.
        return MisariaConfig.VALUES.goldenShellHeavyImpactRadius.get()
                * MisariaConfig.rangeMultiplier(instance.getSkillId());
    }

    /**
     * A negative result makes finishHeavyImpact skip fragility; a subclass returning 0 or more
     * enables it at that amplifier.
     */
    protected int getHeavyImpactFragilityAmplifier(ManasSkillInstance instance, LivingEntity entity) { return -1; }

    protected void finishHeavyImpact(ManasSkillInstance instance, LivingEntity entity) {
        // The mode is read before the tag keys are removed. Clearing HEAVY_IMPACT_AT first stops
        // fastTick from firing this again on later ticks.
        int mode = instance.getOrCreateTag().getInt(HEAVY_IMPACT_MODE_TAG);
        instance.getOrCreateTag().remove(HEAVY_IMPACT_AT);
        instance.getOrCreateTag().remove(HEAVY_IMPACT_STARTED);
        instance.getOrCreateTag().remove(HEAVY_IMPACT_MODE_TAG);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        Vec3 center = findHeavyImpactCenter(entity);
        float damage = getHeavyImpactDamage(instance, entity);
        double radius = getHeavyImpactRadius(instance);
        double radiusSqr = radius * radius;
        AABB queryBox = new AABB(center, center).inflate(radius);
        // A target qualifies by distance from its bounding box, not its position, to the center.
        // This lets large mobs whose edge reaches the sphere be hit, while entities under ally
        // protection are skipped.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, queryBox,
                candidate -> candidate.isAlive() && candidate.getBoundingBox().distanceToSqr(center) <= radiusSqr
                        && !MisariaAllyHelper.isProtected(entity, candidate))) {
            // A fresh source is built per target, tagged with the mode saved at windup.
            DamageSource source = createSource(instance, entity, DamageTypes.PLAYER_ATTACK, mode);
            // Stagger, the velocity reset and fragility apply only when the hit lands and the
            // target is not marked as immune to crowd control.
            if (target.hurt(source, damage) && !FightingGodHooks.blocksCrowdControl(target)) {
                applyStagger(target, entity,
                        MisariaConfig.VALUES.goldenShellHeavyImpactStaggerSeconds.get() * 20);
                target.setDeltaMovement(Vec3.ZERO);
                int fragility = getHeavyImpactFragilityAmplifier(instance, entity);
                if (fragility >= 0) target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                        MisariaConfig.VALUES.fightingGodFragilitySeconds.get() * 20, fragility, false, true, true), entity);
            }
        }
        // Terrain is broken after damage, so targets are hit before any ground under them is
        // removed.
        destroyImpactVolume(instance, entity, center, radius);
        entity.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4F, 0.55F);
        // Particles are sent only from a server level, to nearby clients.
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.15D, center.z, 4, 0.65D, 0.1D, 0.65D, 0.02D);
            level.sendParticles(ParticleTypes.WAX_ON, center.x, center.y + 0.20D, center.z, 48, 1.8D, 0.25D, 1.8D, 0.08D);
            TensuraParticleHelper.spawnServerParticles(level,
                    TensuraParticleUtils.getColorlessWave(0.8F, 5F), center.x, center.y + 0.1D, center.z);
        }
    }

    protected static void applyStagger(LivingEntity target, LivingEntity source, int duration) {
        var movement = TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE);
        var paralysis = TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS);
        // Both effects share one duration. Amplifiers 9 and 4 are effect levels 10 and 5.
        target.addEffect(new MobEffectInstance(movement, duration, 9, false, true, true), source);
        target.addEffect(new MobEffectInstance(paralysis, duration, 4, false, true, true), source);
    }

    protected static Vec3 findHeavyImpactCenter(LivingEntity entity) {
        // Looks up to 7 blocks from the eyes, ignoring fluids. On a miss the center is the point 5
        // blocks along the look direction.
        HitResult result = entity.pick(7D, 0F, false);
        return result.getType() != HitResult.Type.MISS ? result.getLocation()
                : entity.getEyePosition().add(entity.getLookAngle().normalize().scale(5D));
    }

    private static void destroyImpactVolume(ManasSkillInstance instance, LivingEntity entity,
                                            Vec3 center, double radius) {
        // No terrain change on the client or when the skill-grief game rule is off; the pre-event
        // can veto the rest.
        var world = entity.level(); if (!(world instanceof ServerLevel) || !TensuraGameRules.canSkillGrief(world)) return;
        var eligibility = TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
                .grief(instance, world, entity, center.x, center.y, center.z);
        // The scan cube uses ceil(radius), while the sphere test uses the exact radius. For
        // example, radius 3.5 scans from -4 to 4 but keeps only offsets within 3.5.
        if (eligibility.isFalse()) return; BlockPos origin = BlockPos.containing(center); int r = (int) Math.ceil(radius);
        // Limits broken blocks: r=3 gives max(128, 81) = 128, r=6 gives 648, and r=10 gives 3000,
        // capped at 2048.
        int destroyed = 0, cap = Math.min(2048, Math.max(128, r * r * r * 3));
        // Once the cap is reached the inner loops end at once, so no further blocks break even
        // though x keeps counting.
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r && destroyed < cap; y++) for (int z = -r; z <= r && destroyed < cap; z++) {
            if (x*x+y*y+z*z > radius*radius) continue; BlockPos pos = origin.offset(x,y,z); if (!world.isLoaded(pos)) continue;
            // Skips air, tagged unbreakable and labyrinth blocks, anything holding fluid, block
            // entities, unbreakable blocks (negative hardness) and blocks harder than 50.
            BlockState state = world.getBlockState(pos); float hardness = state.getDestroySpeed(world, pos); if (state.isAir()
                    || state.is(TensuraBlockTags.SKILL_UNBREAKABLE) || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                    || !state.getFluidState().isEmpty() || state.hasBlockEntity() || hardness < 0F || hardness > 50F) continue;
            if (!TerrainProtection.allows((ServerLevel) world, pos, null, instance, entity)) continue;
            // Broken without drops; only successful breaks are reported to TerrainProtection and
            // counted toward the cap.
            if (world.destroyBlock(pos, false, entity)) { TerrainProtection.changed((ServerLevel) world, pos, instance, entity); destroyed++; }
        }
        // The post-event fires whenever the pre-event allowed the strike, even if no block broke.
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(instance, world, entity, center.x, center.y, center.z);
    }

    protected static void markCombat(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide) return;
        // Deadline is now plus grace seconds in ticks, for example 5 seconds gives now + 100. The
        // 20L keeps the product in long arithmetic.
        instance.getOrCreateTag().putLong(COMBAT_UNTIL, entity.level().getGameTime()
                + MisariaConfig.VALUES.goldenShellCombatGraceSeconds.get() * 20L);
        instance.markDirty();
    }

    /**
     * Removes absorption still recorded by the legacy kinetic shield. Subtracts only what this skill
     * still records; other effects may have contributed to the entity's total absorption independently.
     */
    private static void clearLegacyKineticShield(ManasSkillInstance instance, LivingEntity entity) {
        float base = instance.getOrCreateTag().getFloat(KINETIC_SHIELD_BASE);
        float gained = instance.getOrCreateTag().getFloat(KINETIC_SHIELD_GAINED);
        if (gained > 0F) {
            // Example: base 4, gained 6, current absorption 7. The skill's share is 3, so min(6,
            // 3) = 3 is removed, leaving 4, which is never below base.
            float currentFromSkill = Math.max(0F, entity.getAbsorptionAmount() - base);
            entity.setAbsorptionAmount(Math.max(base, entity.getAbsorptionAmount() - Math.min(gained, currentFromSkill)));
        }
        instance.getOrCreateTag().remove(KINETIC_SHIELD_EXPIRES);
        instance.getOrCreateTag().remove(KINETIC_SHIELD_BASE);
        instance.getOrCreateTag().remove(KINETIC_SHIELD_GAINED);
        // Marks dirty only when there was stored legacy data, so the per-tick call normally costs
        // no sync.
        if (gained > 0F || base > 0F) instance.markDirty();
    }

    private static void finishKineticNullification(ManasSkillInstance instance, LivingEntity entity) {
        // Removing the key both closes the window for isKineticAbsorbActive and stops fastTick
        // from calling this again.
        instance.getOrCreateTag().remove(KINETIC_ABSORB_UNTIL);
        instance.markDirty();
        ImmortalArmorVfx.nullificationEnd(entity);
    }

    public static boolean isMetallicRegenerationActive(ManasSkillInstance instance) {
        // Regeneration follows the instance's toggled state; null counts as off.
        return instance != null && instance.isToggled();
    }

    protected void applyBodyAttackSpeed(ManasSkillInstance instance, LivingEntity entity) {
        // The old modifier is removed first so that current is the value without it. Otherwise
        // each 20-tick pass would build on its own previous adjustment.
        removeModifier(entity, Attributes.ATTACK_SPEED, BODY_ATTACK_SPEED);
        double current = entity.getAttributeValue(Attributes.ATTACK_SPEED);
        double target = getTargetAttackSpeed(instance, entity, current);
        // Adds target minus current, which makes the final attribute equal target. For example,
        // current 1.2 and target 2.0 gives +0.8.
        addModifier(entity, Attributes.ATTACK_SPEED, BODY_ATTACK_SPEED, target - current,
                AttributeModifier.Operation.ADD_VALUE);
    }

    protected double getTargetAttackSpeed(ManasSkillInstance instance, LivingEntity entity, double current) {
        // Anything tagged as a sword gets the fixed sword speed, regardless of current.
        if (entity.getMainHandItem().is(ItemTags.SWORDS))
            return MisariaConfig.VALUES.goldenShellSwordAttackSpeed.get();
        double slow = MisariaConfig.VALUES.goldenShellSlowWeaponAttackSpeed.get();
        // By operator precedence, a held non-sword item slower than the slow-weapon speed is
        // raised to it. Everything else, an empty hand included, is current × the general
        // multiplier.
        return !entity.getMainHandItem().isEmpty() && current < slow ? slow : current
                * MisariaConfig.VALUES.goldenShellGeneralAttackSpeedMultiplier.get();
    }

    protected static boolean isOrdinaryDirectMelee(LivingEntity entity, DamageSource source) {
        // Source and direct entity must both be the holder, which excludes projectiles. Tensura
        // sources must also carry no ability instance, so ability damage gets no melee bonus.
        return source.getEntity() == entity && source.getDirectEntity() == entity
                && TensuraDamageHelper.isPhysicalAttack(source)
                && (!(source instanceof TensuraDamageSource tensuraSource)
                || tensuraSource.tensura$getAbilityInstance() == null);
    }

    protected static boolean isPhysicalDamage(DamageSource source) {
        // Physical covers plain physical attacks plus any Tensura source whose ability is a
        // Battlewill skill.
        if (TensuraDamageHelper.isPhysicalAttack(source)) return true;
        if (source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$getAbilityInstance() != null
                && tensuraSource.tensura$getAbilityInstance().getSkill() instanceof Battlewill) return true;
        return false;
    }

    protected static boolean isMagicDamage(DamageSource source) {
        // Magic covers Tensura magic, vanilla magic, indirect magic and dragon breath, plus any
        // Tensura source whose ability is a Magic skill.
        return TensuraDamageHelper.isTensuraMagic(source) || source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.DRAGON_BREATH)
                || source instanceof TensuraDamageSource tensuraSource
                && tensuraSource.tensura$getAbilityInstance() != null
                && tensuraSource.tensura$getAbilityInstance().getSkill() instanceof Magic;
    }

    @SuppressWarnings("unused")
    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double x = first.x - second.x, z = first.z - second.z; return x * x + z * z;
    }

    protected static void applyBaseBody(LivingEntity entity, double scale) {
        // Armor is a flat addition from config, independent of the scale argument.
        addModifier(entity, Attributes.ARMOR, BODY_ARMOR, MisariaConfig.VALUES.goldenShellArmor.get(),
                AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL with scale - 1 multiplies final scale by the configured factor, for
        // example 1.25 adds 0.25, giving a 25% larger body.
        addModifier(entity, Attributes.SCALE, BODY_SCALE, scale - 1D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    protected static void addModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                                      double amount, AttributeModifier.Operation operation) {
        // Every addition goes through the shared owned-modifier helper keyed by id, the same id
        // that removeModifier later targets.
        OwnedAttributeModifiers.reconcile(entity, attribute, id, true, amount, operation);
    }

    protected static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        OwnedAttributeModifiers.remove(entity, attribute, id);
    }

    /**
     * All ids and the icon path share the misaria namespace.
     */
    protected static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("misaria", path); }
}
