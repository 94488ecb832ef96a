/*
 * Gives the holder a larger, armored body with adjusted attack speed, slow healing out of combat
 * while toggled, and two pressed modes: a delayed ground slam and a timed window in which physical
 * or magic damage can be nullified. All per-entity state lives in the skill instance's tag as
 * game-time deadlines (combat, slam landing, nullify window), which fastTick reads each tick to
 * heal, root and resolve the slam, and close the window. The damage hooks mark combat and boost
 * plain melee hits. Callers outside this class use nullifyIncomingDamage, recordIncomingDamage and
 * modifyHealing. Subclasses tune behavior through the protected getters and fastTickFamily.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.data.MisariaPlayerData;
import com.misaria.effect.AntiRegenerationEffect;
import com.misaria.util.OwnedAttributeModifiers;
import com.misaria.util.MisariaAllyHelper;

import dev.architectury.event.EventResult;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mode 0 is the heavy impact slam and mode 1 the kinetic absorb window. State is kept in the skill
 * tag under the string keys below, so it stays with the skill instance rather than with this
 * object.
 */
public class GoldenShellSkill extends Skill {
    public static final int HEAVY_IMPACT_MODE = 0;
    public static final int KINETIC_ABSORB_MODE = 1;

    /**
     * Game tick until which the holder counts as in combat. markCombat writes it and isOutOfCombat
     * compares against it. An absent key reads as 0, so a fresh skill counts as out of combat.
     */
    protected static final String COMBAT_UNTIL = "misaria_golden_shell_combat_until";
    /**
     * Tick at which a pending slam lands. 0 or absent means nothing is pending, which both
     * startHeavyImpact and fastTick rely on.
     */
    protected static final String HEAVY_IMPACT_AT = "misaria_heavy_impact_at";
    protected static final String HEAVY_IMPACT_STARTED = "misaria_heavy_impact_started";
    /**
     * Mode saved when the slam starts, so finishHeavyImpact can build its damage source with the
     * mode that triggered it.
     */
    protected static final String HEAVY_IMPACT_MODE_TAG = "misaria_heavy_impact_mode";
    /**
     * End tick of the nullify window. isKineticAbsorbActive is true only while game time is below
     * it.
     */
    protected static final String KINETIC_ABSORB_UNTIL = "misaria_kinetic_absorb_until";
    /**
     * These three shield keys are only read and cleared, in clearLegacyKineticShield. Nothing in
     * this class writes them.
     */
    protected static final String KINETIC_SHIELD_EXPIRES = "misaria_kinetic_shield_expires";
    protected static final String KINETIC_SHIELD_BASE = "misaria_kinetic_shield_base";
    protected static final String KINETIC_SHIELD_GAINED = "misaria_kinetic_shield_gained";
    /**
     * Read only in onLearnSkill, where its stored boolean becomes the toggle state and the key is
     * removed.
     */
    protected static final String METALLIC_REGENERATION_ACTIVE = "misaria_metallic_regeneration_active";
    /**
     * Game tick of the last fastTick run. It stops the body from running twice in one tick when
     * fastTick is reached through more than one path.
     */
    private static final String FAST_TICK_LAST = "misaria_golden_body_fast_tick_last";
    /**
     * Running total of physical damage taken, added to by recordIncomingDamage and read through
     * getPhysicalDamageEndured.
     */
    public static final String PHYSICAL_DAMAGE_ENDURED = "misaria_golden_shell_physical_damage_endured";

    /**
     * Fixed modifier ids let addModifier and removeModifier always target this skill's own
     * modifiers on the entity.
     */
    protected static final ResourceLocation BODY_ARMOR = id("golden_shell_body_armor");
    protected static final ResourceLocation BODY_SCALE = id("badigadi_body_scale");
    protected static final ResourceLocation BODY_ATTACK_SPEED = id("golden_body_attack_speed");

    public GoldenShellSkill() { this(SkillType.UNIQUE); }
    protected GoldenShellSkill(SkillType type) { super(type); }

    @Override public int getMaxMastery() { return 100; }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/golden_shell.png"); }
    @Override public int getModes(final ManasSkillInstance skill) { return 2; }
    /**
     * floorMod wraps in both directions. With 2 modes, reverse from 0 gives floorMod(-1, 2) = 1,
     * and forward from 1 gives 0.
     */
    @Override public int nextMode(final LivingEntity entity, final ManasSkillInstance skill, final int currentMode, final boolean reverse) { return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(skill)); }
    /**
     * Any mode other than 1 is reported as heavy impact.
     */
    @Override public String getModeId(final ManasSkillInstance skill, final int mode) { return switch (mode) { case KINETIC_ABSORB_MODE -> "golden_shell.kinetic_absorb"; default -> "golden_shell.heavy_impact"; }; }
    @Override public boolean canBeToggled(final ManasSkillInstance skill, final LivingEntity entity) { return true; }
    @Override public boolean shouldShowCoolDown(final ManasSkillInstance skill, final LivingEntity entity, final int mode) { return super.shouldShowCoolDown(skill, entity, mode); }
    @Override public boolean canTick(final ManasSkillInstance skill, final LivingEntity entity) { return true; }

    @Override
    public void onLearnSkill(final ManasSkillInstance skill, final LivingEntity entity) {
        super.onLearnSkill(skill, entity);
        // When the stored key is present, its boolean is moved into the toggle state and the key
        // is dropped, so the transfer happens only once.
        if (skill.getOrCreateTag().contains(METALLIC_REGENERATION_ACTIVE)) {
            skill.setToggled(skill.getOrCreateTag().getBoolean(METALLIC_REGENERATION_ACTIVE));
            skill.getOrCreateTag().remove(METALLIC_REGENERATION_ACTIVE);
            skill.markDirty();
        }
        // Applies armor and scale right away instead of waiting up to 20 ticks for fastTick to do
        // it.
        applyBaseBody(entity, getBodyScale(skill, entity));
    }

    @Override
    public void onPressed(final ManasSkillInstance skill, final LivingEntity entity, final int keyNumber, final int mode) {
        // All mode state is written server-side only; a client press does nothing here.
        if (entity.level().isClientSide) return;
        if (mode == KINETIC_ABSORB_MODE) startKineticAbsorb(skill, entity, mode);
        else if (mode == HEAVY_IMPACT_MODE) startHeavyImpact(skill, entity, mode);
    }


    @Override
    public void onTick(final ManasSkillInstance skill, final LivingEntity entity) {
        fastTick(skill, entity);
    }

    /**
     * Runs the per-tick logic: once-a-second body upkeep on both sides, then server-only healing,
     * the slam windup and landing, shield cleanup and the end of the nullify window, then the
     * subclass hook.
     */
    public final void fastTick(final ManasSkillInstance skill, final LivingEntity entity) {
        long now = entity.level().getGameTime();
        // Same-tick guard: a second call with an unchanged game time returns before any work.
        if (skill.getOrCreateTag().contains(FAST_TICK_LAST) && skill.getOrCreateTag().getLong(FAST_TICK_LAST) == now) return;
        skill.getOrCreateTag().putLong(FAST_TICK_LAST, now);

        // Runs every 20 ticks. Fragments lose the scale modifier and do not get the base body
        // reapplied; everyone else has armor and scale refreshed. Attack speed is recomputed, and
        // a player's food level is raised to the configured floor.
        if (entity.tickCount % 20 == 0) {
            if (FightingGodFragments.isFragment(entity)) removeModifier(entity, Attributes.SCALE, BODY_SCALE);
            else applyBaseBody(entity, getBodyScale(skill, entity));
            applyBodyAttackSpeed(skill, entity);
            int minimumFood = MisariaConfig.VALUES.goldenShellMinimumFood.get();
            if (entity instanceof Player player && player.getFoodData().getFoodLevel() < minimumFood) player.getFoodData().setFoodLevel(minimumFood);
        }

        if (!entity.level().isClientSide) {
            // Healing interval in ticks, never under 20, because a config of 0 or less becomes 1
            // second. A config of 3 gives 60 ticks.
            int regenerationInterval = Math.max(1, MisariaConfig.VALUES.goldenShellRegenerationIntervalSeconds.get()) * 20;
            // Heals one pulse only when every condition holds: the interval tick, the toggle on,
            // out of combat, no anti-regeneration effect, health below max, and for players food
            // at or above the floor.
            if (entity.tickCount % regenerationInterval == 0 && isMetallicRegenerationActive(skill)
                    && isOutOfCombat(skill, entity) && !AntiRegenerationEffect.isActive(entity)
                    && entity.getHealth() < entity.getMaxHealth()
                    && (!(entity instanceof Player player) || player.getFoodData().getFoodLevel() >= MisariaConfig.VALUES.goldenShellMinimumFood.get())) {
                entity.heal(MisariaConfig.VALUES.goldenShellRegenerationPulse.get().floatValue());
            }

            long impactAt = skill.getOrCreateTag().getLong(HEAVY_IMPACT_AT);
            if (impactAt > 0) {
                // While a slam is pending, horizontal speed is cut to 35% each tick and vertical
                // speed is untouched, rooting the holder during the windup. For example 1.0
                // becomes 0.35, then 0.1225.
                entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.35, 1, 0.35));
                if (now >= impactAt) finishHeavyImpact(skill, entity);
            }
            // Called every server tick. It only marks the skill dirty when a stored shield value
            // was present.
            clearLegacyKineticShield(skill, entity);
            long absorbUntil = skill.getOrCreateTag().getLong(KINETIC_ABSORB_UNTIL);
            // The absorbUntil > 0 check keeps the finish and its end effect from firing when no
            // window was ever started.
            if (absorbUntil > 0L && now >= absorbUntil) finishKineticNullification(skill, entity);
        }
        // Runs on both client and server after everything above.
        fastTickFamily(skill, entity);
    }

    /** Hook for subclasses, run at the end of every fast tick. */
    protected void fastTickFamily(final ManasSkillInstance skill, final LivingEntity entity) {}

    @Override
    public boolean onTakenDamage(final ManasSkillInstance skill, final LivingEntity entity, final DamageSource source, final Changeable<Float> damage) {
        // Any incoming damage refreshes the combat deadline. Returning true leaves the damage
        // untouched.
        markCombat(skill, entity);
        return true;
    }

    @Override
    public boolean onDamageEntity(final ManasSkillInstance skill, final LivingEntity user, final LivingEntity target, final DamageSource source, final Changeable<Float> damage) {
        markCombat(skill, user);
        // Only positive damage from an ordinary direct melee hit is boosted. The negated
        // comparison also rejects NaN.
        if (!(damage.get() > 0) || !isOrdinaryDirectMelee(user, source)) return true;
        // Multiplicative path example: 6 base × 1.5 body multiplier × 1.0 skill multiplier = 9.
        // Only one of the two paths ever applies per hit.
        float bodyMultiplier = (skill.isMastered(user)
                ? MisariaConfig.VALUES.goldenShellSizeMeleeMultiplierMastered.get()
                : MisariaConfig.VALUES.goldenShellSizeMeleeMultiplier.get()).floatValue();
        if (MisariaConfig.VALUES.goldenShellMultiplicativeDamage.get()) {
            damage.set((float) (damage.get() * bodyMultiplier * MisariaConfig.damageMultiplier(skill.getSkillId())));
            return true;
        }
        // Additive path example: a flat 2 becomes 3 when mastered, so 6 becomes 9.
        double flat = MisariaConfig.VALUES.goldenShellAdditiveDamage.get() * (skill.isMastered(user) ? 1.5 : 1.0);
        damage.set((float) (damage.get() + flat));
        return true;
    }

    @Override
    public void onForgetSkill(final ManasSkillInstance skill, final LivingEntity entity) {
        // Shield values are cleared before the window key is dropped. All three body modifiers are
        // removed so nothing outlives the skill.
        clearLegacyKineticShield(skill, entity);
        skill.getOrCreateTag().remove(KINETIC_ABSORB_UNTIL);
        removeModifier(entity, Attributes.ARMOR, BODY_ARMOR);
        removeModifier(entity, Attributes.SCALE, BODY_SCALE);
        removeModifier(entity, Attributes.ATTACK_SPEED, BODY_ATTACK_SPEED);
        super.onForgetSkill(skill, entity);
    }

    /**
     * Scales healing only while the toggle is on and the holder is out of combat. For example 4 ×
     * 1.5 = 6; otherwise the amount passes through unchanged.
     */
    public static float modifyHealing(final ManasSkillInstance skill, final LivingEntity entity, final float amount) {
        return isMetallicRegenerationActive(skill) && isOutOfCombat(skill, entity)
                ? amount * MisariaConfig.VALUES.goldenShellHealingMultiplier.get().floatValue() : amount;
    }
    /**
     * True once game time reaches the stored deadline. A missing key reads 0, so the result is
     * true.
     */
    public static boolean isOutOfCombat(final ManasSkillInstance skill, final LivingEntity entity) { return entity.level().getGameTime() >= skill.getOrCreateTag().getLong(COMBAT_UNTIL); }
    /**
     * A null skill gives 0 instead of failing.
     */
    public static double getPhysicalDamageEndured(final ManasSkillInstance skill) { return skill == null ? 0.0D : skill.getOrCreateTag().getDouble(PHYSICAL_DAMAGE_ENDURED); }

    /**
     * The base version returns the configured scale. Subclasses may override it to change the size
     * used by both onLearnSkill and fastTick.
     */
    protected double getBodyScale(final ManasSkillInstance skill, final LivingEntity entity) { return MisariaConfig.VALUES.goldenShellBodyScale.get(); }
    protected void startHeavyImpact(final ManasSkillInstance skill, final LivingEntity entity, final int mode) {
        // Refuses while airborne, in liquid, on cooldown, or while a slam is already pending. The
        // cooldown starts here at windup, not at landing.
        if (!entity.onGround() || entity.isInLiquid() || skill.onCoolDown(mode) || skill.getOrCreateTag().getLong(HEAVY_IMPACT_AT) > 0) return;
        long now = entity.level().getGameTime();
        skill.getOrCreateTag().putLong(HEAVY_IMPACT_STARTED, now);
        // Landing tick example: now 1000 with a 20-tick windup lands at 1020.
        skill.getOrCreateTag().putLong(HEAVY_IMPACT_AT, now + MisariaConfig.VALUES.goldenShellHeavyImpactWindupTicks.get());
        skill.getOrCreateTag().putInt(HEAVY_IMPACT_MODE_TAG, mode);
        skill.setCoolDown(skill.isMastered(entity) ? MisariaConfig.VALUES.goldenShellHeavyImpactCooldownMasteredSeconds.get() : MisariaConfig.VALUES.goldenShellHeavyImpactCooldownSeconds.get(), mode);
        skill.markDirty();
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE, SoundSource.PLAYERS, 1.1F, 0.6F);
    }
    protected void startKineticAbsorb(final ManasSkillInstance skill, final LivingEntity entity, final int mode) {
        // A second press while the window is open, or during cooldown, does nothing.
        if (skill.onCoolDown(mode) || isKineticAbsorbActive(skill, entity)) return;
        clearLegacyKineticShield(skill, entity);
        long now = entity.level().getGameTime();
        // The window ends at now plus the duration. A config of 5 seconds gives 100 ticks.
        skill.getOrCreateTag().putLong(KINETIC_ABSORB_UNTIL, now + getKineticAbsorbDurationTicks());
        skill.setCoolDown(skill.isMastered(entity)
                ? MisariaConfig.VALUES.goldenShellKineticCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.goldenShellKineticCooldownSeconds.get(), mode);
        // Mastery is awarded at activation here, whereas the slam awards it on landing.
        skill.addMasteryPoint(entity);
        skill.markDirty();
        // The visual variant depends on whether this instance is a FightingGodSkill.
        ImmortalArmorVfx.nullificationStart(entity, this instanceof FightingGodSkill);
    }
    protected boolean isKineticAbsorbActive(final ManasSkillInstance skill, final LivingEntity entity) {
        return entity.level().getGameTime() < skill.getOrCreateTag().getLong(KINETIC_ABSORB_UNTIL);
    }
    /**
     * Returns true when the caller should cancel the damage; this method does not cancel it
     * itself. Non-positive amounts, a closed window, or an ineligible source give false. Combat is
     * marked only when damage is nullified.
     */
    public final boolean nullifyIncomingDamage(final ManasSkillInstance skill, final LivingEntity entity,
                                               final DamageSource source, final float amount) {
        if (amount <= 0) return false;
        if (!isKineticAbsorbActive(skill, entity) || !canNullifyDamage(skill, entity, source)) return false;
        markCombat(skill, entity);
        ImmortalArmorVfx.damageNullified(entity, source);
        return true;
    }

    /**
     * Server-only. Adds each positive physical hit to the tag total, and for players also to their
     * physical_damage_survived progress.
     */
    public final void recordIncomingDamage(final ManasSkillInstance skill, final LivingEntity entity,
            final DamageSource source, final float amount) {
        if (entity.level().isClientSide || amount <= 0 || !isPhysicalDamage(source)) return;
        var data = skill.getOrCreateTag();
        data.putDouble(PHYSICAL_DAMAGE_ENDURED,
                data.getDouble(PHYSICAL_DAMAGE_ENDURED) + amount);
        if (entity instanceof Player player) {
            MisariaPlayerData.addProgressAmount(player, "physical_damage_survived", amount);
        }
        skill.markDirty();
    }

    /**
     * The base rule accepts physical or magic sources. Subclasses can narrow or widen it.
     */
    protected boolean canNullifyDamage(final ManasSkillInstance skill, final LivingEntity entity, final DamageSource source) {
        return isPhysicalDamage(source) || isMagicDamage(source);
    }
    protected int getKineticAbsorbDurationTicks() { return MisariaConfig.VALUES.goldenShellKineticDurationSeconds.get() * 20; }
    /**
     * Picks the mastered or normal configured damage.
     */
    protected float getHeavyImpactDamage(final ManasSkillInstance skill, final LivingEntity entity) { return (skill.isMastered(entity) ? MisariaConfig.VALUES.goldenShellHeavyImpactDamageMastered : MisariaConfig.VALUES.goldenShellHeavyImpactDamage).get().floatValue(); }
    /**
     * The configured radius is scaled by the skill's range multiplier. For example 4 × 1.25 = 5
     * blocks.
     */
    protected double getHeavyImpactRadius(final ManasSkillInstance skill) {
        return MisariaConfig.VALUES.goldenShellHeavyImpactRadius.get()
                * MisariaConfig.rangeMultiplier(skill.getSkillId());
    }
    /**
     * The base returns -1, so finishHeavyImpact applies no fragility. An override returning 0 or
     * more enables the debuff at that amplifier.
     */
    protected int getHeavyImpactFragilityAmplifier(final ManasSkillInstance skill, final LivingEntity entity) { return -1; }
    protected void finishHeavyImpact(final ManasSkillInstance skill, final LivingEntity entity) {
        // The mode is read before the pending keys are removed. Clearing them first means fastTick
        // will not call this again on the next tick.
        int mode = skill.getOrCreateTag().getInt(HEAVY_IMPACT_MODE_TAG);
        skill.getOrCreateTag().remove(HEAVY_IMPACT_AT);
        skill.getOrCreateTag().remove(HEAVY_IMPACT_STARTED);
        skill.getOrCreateTag().remove(HEAVY_IMPACT_MODE_TAG);
        skill.addMasteryPoint(entity);
        skill.markDirty();
        Vec3 center = findHeavyImpactCenter(entity);
        float damage = getHeavyImpactDamage(skill, entity);
        double radius = getHeavyImpactRadius(skill);
        // The cube around the center is narrowed by the filter to targets whose bounding box lies
        // within the radius of the center, measured to the box's nearest point. Targets
        // MisariaAllyHelper marks as protected are skipped.
        AABB hitbox = new AABB(center, center).inflate(radius);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, hitbox,
                candidate -> candidate.isAlive() && candidate.getBoundingBox().distanceToSqr(center) <= radius * radius
                        && !MisariaAllyHelper.isProtected(entity, candidate))) {
            DamageSource source = createSource(skill, entity, DamageTypes.PLAYER_ATTACK, mode);
            // A failed hurt skips stagger and fragility. A target that blocks crowd control still
            // takes the damage but gets no stagger, stop or fragility.
            if (!target.hurt(source, damage) || FightingGodHooks.blocksCrowdControl(target)) continue;
            // Stagger locks the victim in place.
            applyStagger(target, entity, MisariaConfig.VALUES.goldenShellHeavyImpactStaggerSeconds.get() * 20);
            target.setDeltaMovement(Vec3.ZERO);
            // A negative amplifier skips the fragility debuff.
            int fragility = getHeavyImpactFragilityAmplifier(skill, entity);
            if (fragility >= 0) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                        MisariaConfig.VALUES.fightingGodFragilitySeconds.get() * 20, fragility, false, true, true), entity);
            }
        }
        // Blocks are broken after all entity hits. Sound plays everywhere; particles are sent only
        // on a ServerLevel.
        destroyImpactVolume(skill, entity, center, radius);
        entity.level().playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4F, 0.55F);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.15, center.z, 4, 0.65, 0.10, 0.65, 0.02);
            level.sendParticles(ParticleTypes.WAX_ON, center.x, center.y + 0.20, center.z, 48, 1.80, 0.25, 1.80, 0.08);
            TensuraParticleHelper.spawnServerParticles(level, TensuraParticleUtils.getColorlessWave(0.8F, 5.0F), center.x, center.y + 0.1, center.z);
        }
    }

    /**
     * Both effects share the duration, and the source entity is credited as their applier.
     */
    protected static void applyStagger(final LivingEntity target, final LivingEntity source, final int duration) {
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), duration, 9, false, true, true), source);
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), duration, 4, false, true, true), source);
    }

    /**
     * Ray-picks up to 7 blocks ignoring fluids. On a miss the center is 5 blocks from the eyes
     * along the look direction.
     */
    protected static Vec3 findHeavyImpactCenter(final LivingEntity entity) {
        HitResult hit = entity.pick(7.0D, 0.0F, false);
        if (hit.getType() != HitResult.Type.MISS) return hit.getLocation();
        return entity.getEyePosition().add(entity.getLookAngle().normalize().scale(5.0D));
    }

    /**
     * Breaks blocks in a sphere only on a server with the skill-grief game rule on. A listener on
     * the pre event can veto it, and the post event fires after breaking.
     */
    private static void destroyImpactVolume(final ManasSkillInstance skill, final LivingEntity entity,
                                            final Vec3 center, final double radius) {
        Level level = entity.level();
        if (!(level instanceof ServerLevel) || !TensuraGameRules.canSkillGrief(level)) return;
        EventResult pre = TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
                .grief(skill, level, entity, center.x, center.y, center.z);
        if (pre.isFalse()) return;
        BlockPos origin = BlockPos.containing(center);
        // Block cap example: radius 4.5 gives edge 5 and 5³×3 = 375. Radius 2 gives 24, raised to
        // 128. Radius 10 gives 3000, lowered to 2048. Once the cap is reached the outer x loop
        // keeps going but the inner loops do nothing.
        int edge = (int) Math.ceil(radius), broken = 0;
        int cap = Math.min(2048, Math.max(128, edge * edge * edge * 3));
        for (int x = -edge; x <= edge; x++) {
            for (int y = -edge; y <= edge && broken < cap; y++) {
                for (int z = -edge; z <= edge && broken < cap; z++) {
                    // The sphere test uses whole-block offsets from the block containing the
                    // center.
                    if (x * x + y * y + z * z > radius * radius) continue;
                    BlockPos position = origin.offset(x, y, z);
                    if (!level.hasChunkAt(position)) continue;
                    BlockState state = level.getBlockState(position);
                    float hardness = state.getDestroySpeed(level, position);
                    // Skips air, tagged unbreakable or labyrinth blocks, anything holding fluid
                    // (waterlogged blocks too), blocks with block entities, and hardness below 0
                    // or above 50.
                    if (state.isAir() || state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                            || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                            || !state.getFluidState().isEmpty() || state.hasBlockEntity()
                            || hardness < 0F || hardness > 50F) continue;
                    // Passing false breaks the block without dropping items.
                    level.destroyBlock(position, false, entity);
                    broken++;
                }
            }
        }
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker()
                .grief(skill, level, entity, center.x, center.y, center.z);
    }

    /**
     * Server-only. The combat deadline moves to now plus the grace period. A 5-second grace gives
     * now + 100.
     */
    protected static void markCombat(final ManasSkillInstance skill, final LivingEntity entity) {
        if (!entity.level().isClientSide) {
            skill.getOrCreateTag().putLong(COMBAT_UNTIL, entity.level().getGameTime()
                    + MisariaConfig.VALUES.goldenShellCombatGraceSeconds.get() * 20L);
            skill.markDirty();
        }
    }

    /**
     * Takes back at most the stored gain from absorption above the stored baseline, and never goes
     * below the baseline. Example: baseline 4, gained 6, current 7 gives 3 from this skill, so
     * min(6, 3) = 3 is removed, leaving 4.
     */
    private static void clearLegacyKineticShield(final ManasSkillInstance skill, final LivingEntity entity) {
        float baseline = skill.getOrCreateTag().getFloat(KINETIC_SHIELD_BASE);
        float gained = skill.getOrCreateTag().getFloat(KINETIC_SHIELD_GAINED);
        if (gained > 0) {
            float amountFromThisSkill = Math.max(0, entity.getAbsorptionAmount() - baseline);
            entity.setAbsorptionAmount(Math.max(baseline, entity.getAbsorptionAmount() - Math.min(gained, amountFromThisSkill)));
        }
        skill.getOrCreateTag().remove(KINETIC_SHIELD_EXPIRES);
        skill.getOrCreateTag().remove(KINETIC_SHIELD_BASE);
        skill.getOrCreateTag().remove(KINETIC_SHIELD_GAINED);
        if (gained > 0 || baseline > 0) skill.markDirty();
    }

    /**
     * Closes the nullify window and plays its end effect.
     */
    private static void finishKineticNullification(final ManasSkillInstance skill, final LivingEntity entity) {
        skill.getOrCreateTag().remove(KINETIC_ABSORB_UNTIL);
        skill.markDirty();
        ImmortalArmorVfx.nullificationEnd(entity);
    }

    /**
     * Metallic regeneration is just the skill's toggle state. A null skill counts as off.
     */
    public static boolean isMetallicRegenerationActive(final ManasSkillInstance skill) { return skill != null && skill.isToggled(); }

    /**
     * The skill's own modifier is removed first so the current value excludes it. Adding target
     * minus current then lands exactly on the target. Example: current 4, target 1.6 gives a -2.4
     * modifier.
     */
    protected void applyBodyAttackSpeed(final ManasSkillInstance skill, final LivingEntity entity) {
        removeModifier(entity, Attributes.ATTACK_SPEED, BODY_ATTACK_SPEED);
        double current = entity.getAttributeValue(Attributes.ATTACK_SPEED);
        double target = getTargetAttackSpeed(skill, entity, current);
        addModifier(entity, Attributes.ATTACK_SPEED, BODY_ATTACK_SPEED, target - current, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Swords get a fixed speed. A held non-sword below the slow floor is raised to it. Anything
     * else, including an empty hand, gets the current value times the general multiplier.
     */
    protected double getTargetAttackSpeed(final ManasSkillInstance skill, final LivingEntity entity, final double vanillaValue) {
        if (entity.getMainHandItem().is(ItemTags.SWORDS)) return MisariaConfig.VALUES.goldenShellSwordAttackSpeed.get();
        double slow = MisariaConfig.VALUES.goldenShellSlowWeaponAttackSpeed.get();
        if (!entity.getMainHandItem().isEmpty() && vanillaValue < slow) return slow;
        return vanillaValue * MisariaConfig.VALUES.goldenShellGeneralAttackSpeedMultiplier.get();
    }

    /**
     * Both the credited and the direct entity must be the user, which rules out projectiles. The
     * hit must be physical and carry no ability instance.
     */
    protected static boolean isOrdinaryDirectMelee(final LivingEntity user, final DamageSource source) {
        return source.getEntity() == user
                && source.getDirectEntity() == user
                && TensuraDamageHelper.isPhysicalAttack(source)
                && (!(source instanceof TensuraDamageSource tds) || tds.tensura$getAbilityInstance() == null);
    }

    /**
     * Physical means Tensura's physical check, or an ability whose skill is a Battlewill.
     */
    protected static boolean isPhysicalDamage(final DamageSource source) {
        if (TensuraDamageHelper.isPhysicalAttack(source)) return true;
        return source instanceof TensuraDamageSource tds
                && tds.tensura$getAbilityInstance() != null
                && tds.tensura$getAbilityInstance().getSkill() instanceof Battlewill;
    }

    /**
     * Magic means Tensura magic, the vanilla magic, indirect magic or dragon breath types, or an
     * ability whose skill is Magic.
     */
    protected static boolean isMagicDamage(final DamageSource source) {
        if (TensuraDamageHelper.isTensuraMagic(source)
                || source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.DRAGON_BREATH)) return true;
        return source instanceof TensuraDamageSource tds
                && tds.tensura$getAbilityInstance() != null
                && tds.tensura$getAbilityInstance().getSkill() instanceof Magic;
    }

    private static double horizontalDistanceSqr(final Vec3 first, final Vec3 second) {
        double x = first.x - second.x, z = first.z - second.z;
        return x * x + z * z;
    }
    /**
     * Armor is a flat addition. Scale uses ADD_MULTIPLIED_TOTAL with target minus 1, so a target
     * of 1.5 adds 0.5 and multiplies the final scale by 1.5.
     */
    protected static void applyBaseBody(final LivingEntity entity, final double targetScale) {
        addModifier(entity, Attributes.ARMOR, BODY_ARMOR, MisariaConfig.VALUES.goldenShellArmor.get(), AttributeModifier.Operation.ADD_VALUE);
        addModifier(entity, Attributes.SCALE, BODY_SCALE, targetScale - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
    /**
     * Every call passes the same fixed id to OwnedAttributeModifiers.reconcile, so repeated calls
     * from fastTick target one modifier per id.
     */
    protected static void addModifier(final LivingEntity entity, final Holder<Attribute> attribute, final ResourceLocation id, final double amount, final AttributeModifier.Operation operation) {
        OwnedAttributeModifiers.reconcile(entity, attribute, id, true, amount, operation);
    }
    protected static void removeModifier(final LivingEntity entity, final Holder<Attribute> attribute, final ResourceLocation id) {
        OwnedAttributeModifiers.remove(entity, attribute, id);
    }
    /**
     * All of this skill's resource ids use the misaria namespace.
     */
    protected static ResourceLocation id(final String path) { return ResourceLocation.fromNamespaceAndPath("misaria", path); }
}
