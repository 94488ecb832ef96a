/*
 * Runs a hold-to-chant explosion skill on the server. While the key is held, onHeld checks the
 * magicule reserve against a per-mode minimum, previews the radius and shows chant progress.
 * Releasing after the full chant runs beginExplosion, which drains part of the reserve, derives
 * damage, radius and terrain budget for ExplosionRuntime.begin, then applies aftermath effects, a
 * cooldown and a mastery point. resolveExplosionImpact damages living entities around a center
 * with distance falloff. Every instanceof ExplosionGoddessSkill check swaps in the ultimate config
 * values.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.feature.konosuba.ExplosionGeometry;
import com.misaria.feature.konosuba.ExplosionMode;
import com.misaria.feature.konosuba.KonosubaBalanceMath;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.konosuba.runtime.ExplosionRuntime;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.shared.combat.OwnedAttributeModifiers;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class WizardSkill extends Skill {
    public static final int EXPLOSION = 0;
    /**
     * Key in the skill instance tag holding the game time at which the aftermath ends, written in
     * beginExplosion as current time plus aftermath seconds times 20.
     */
    private static final String AFTERMATH = "konosuba_explosion_aftermath";
    /**
     * Shared by reconcileRegeneration and onForgetSkill, so forgetting the skill removes the same
     * modifier the tick adds.
     */
    private static final ResourceLocation CRIMSON_REGEN = id("wizard_crimson_regeneration");

    public WizardSkill() { this(SkillType.UNIQUE); }
    protected WizardSkill(SkillType type) { super(type); }

    @Override public int getMaxMastery() { return 100; }
    @Override public ResourceLocation getSkillIcon() { return id("textures/skill/unique/wizard.png"); }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return "wizard.explosion"; }
    /**
     * Allows holding for the chant plus 200 ticks; with a 100-tick chant the limit is 300. The
     * long arithmetic and clamps keep the result between 1 and Integer.MAX_VALUE.
     */
    @Override public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        long chant = chantTicks(instance, entity);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, chant + 200L));
    }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide) return;
        // Reconciled every tick, so a change in mastery or config updates the modifier amount
        // without waiting for any other event.
        reconcileRegeneration(instance, entity);
        ExplosionRuntime.tick(instance, entity, this);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cancels any running explosion before the regeneration modifier is removed.
        clearTransientState(instance, entity);
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (attr != null) attr.removeModifier(CRIMSON_REGEN);
        super.onForgetSkill(instance, entity);
    }

    public void clearTransientState(ManasSkillInstance instance, LivingEntity entity) {
        ExplosionRuntime.cancel(instance, entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide) return true;
        // Holding does nothing while this mode is on cooldown or while an explosion is already
        // running for the entity.
        if (instance.onCoolDown(mode) || ExplosionRuntime.active(entity)) return false;
        ExplosionMode explosionMode = ExplosionMode.from(mode, this instanceof ExplosionGoddessSkill);
        double reserve = Math.max(0, TensuraEnergyAccess.getMagicule(entity));
        double requiredMagicules = minimumMagicules(explosionMode);
        // A short reserve clears any casting state. The message is sent only on the first held
        // tick, so it is not repeated every tick.
        if (reserve < requiredMagicules) {
            ExplosionRuntime.clearCasting(instance, entity);
            if (heldTicks == 0 && entity instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("message.misaria.explosion.magicules_required",
                        String.format(Locale.ROOT, "%,.0f", requiredMagicules)).withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        int chant = chantTicks(instance, entity);
        // Compression progress applies only to overdrive; the other modes preview with a power of
        // 0.
        double preview = explosionMode == ExplosionMode.CRIMSON_OVERDRIVE
                ? ExplosionMode.compressionProgress(heldTicks, chant,
                KonosubaConfig.VALUES.wizard.overdriveCompressionTicks.get()) : 0D;
        boolean goddess = this instanceof ExplosionGoddessSkill;
        // The preview uses the same reserve-times-fraction drain as beginExplosion, so the shown
        // radius follows the current reserve.
        double previewDrain = reserve * expenditureFraction(explosionMode, preview);
        double previewRadius = calculateRadius(instance, entity, previewDrain, goddess, explosionMode == ExplosionMode.FOCUSED);
        // Scales linearly from 1 toward the configured maximum multiplier. With a multiplier of 2
        // and progress 0.5, the preview radius becomes 1.5 times larger.
        if (explosionMode == ExplosionMode.CRIMSON_OVERDRIVE) {
            previewRadius *= 1D
                    + (KonosubaConfig.VALUES.wizard.overdriveMaximumRadiusMultiplier.get() - 1D)
                    * preview;
        }
        ExplosionRuntime.castingTick(instance, entity, heldTicks, chant, preview, explosionMode, previewRadius);
        // Updates the action bar every 4 ticks. After the chant completes, overdrive shows
        // compression percent. Otherwise it shows elapsed and total seconds at 20 ticks per
        // second; 60 of 100 ticks shows 3.0 of 5.0.
        if (entity instanceof ServerPlayer player && (heldTicks % 4) == 0) {
            if (explosionMode == ExplosionMode.CRIMSON_OVERDRIVE && heldTicks >= chant) {
                player.displayClientMessage(Component.translatable("message.misaria.explosion.overdrive",
                        String.format(Locale.ROOT, "%.0f", preview * 100D)).withStyle(ChatFormatting.RED), true);
            } else {
                player.displayClientMessage(Component.translatable("message.misaria.explosion.cast",
                        String.format(Locale.ROOT, "%.1f", Math.min(heldTicks, chant) / 20D),
                        String.format(Locale.ROOT, "%.1f", chant / 20D)).withStyle(ChatFormatting.RED), true);
            }
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int key, int mode) {
        if (entity.level().isClientSide || instance.onCoolDown(mode) || ExplosionRuntime.active(entity)) return;
        // Releasing before the chant is complete cancels the cast with no cost and no cooldown.
        if (heldTicks < chantTicks(instance, entity)) {
            ExplosionRuntime.clearCasting(instance, entity);
            return;
        }
        beginExplosion(instance, entity, mode, heldTicks);
    }

    /**
     * Picks one of four configured chant lengths by goddess subclass and mastery.
     */
    protected int chantTicks(ManasSkillInstance instance, LivingEntity entity) {
        return this instanceof ExplosionGoddessSkill
                ? instance.isMastered(entity)
                ? KonosubaConfig.VALUES.wizard.ultimateCastTicksMastered.get()
                : KonosubaConfig.VALUES.wizard.ultimateCastTicks.get()
                : instance.isMastered(entity)
                ? KonosubaConfig.VALUES.wizard.castTicksMastered.get()
                : KonosubaConfig.VALUES.wizard.castTicks.get();
    }

    private void beginExplosion(ManasSkillInstance instance, LivingEntity caster, int mode, int heldTicks) {
        boolean goddess = this instanceof ExplosionGoddessSkill;
        ExplosionMode explosionMode = ExplosionMode.from(mode, goddess);
        double overdrivePower = explosionMode == ExplosionMode.CRIMSON_OVERDRIVE
                ? ExplosionMode.compressionProgress(heldTicks, chantTicks(instance, caster),
                KonosubaConfig.VALUES.wizard.overdriveCompressionTicks.get()) : 0D;
        double reserve = Math.max(0, TensuraEnergyAccess.getMagicule(caster));
        // The reserve is checked again on release because it may have changed since the last held
        // tick.
        if (reserve < minimumMagicules(explosionMode)) {
            ExplosionRuntime.clearCasting(instance, caster);
            return;
        }
        double drained = reserve * expenditureFraction(explosionMode, overdrivePower);
        // Stops when the configured fraction produces no drain, so a cast never starts for free.
        if (drained <= 0D) {
            ExplosionRuntime.clearCasting(instance, caster);
            return;
        }
        if (caster instanceof Player player) {
            KonosubaData.addAmount(player, "explosion_magicules", drained);
        }
        // The reserve is lowered by the drained amount, floored at zero, before damage and radius
        // are derived from that drain.
        TensuraEnergyAccess.setMagicule(caster, Math.max(0, reserve - drained));
        boolean focused = explosionMode == ExplosionMode.FOCUSED;
        double damage = calculateDamage(instance, caster, drained, goddess, focused);
        double radius = calculateRadius(instance, caster, drained, goddess, focused);
        // Damage interpolates from 1 toward the maximum multiplier. Radius moves from the
        // drain-based value toward the plain-explosion radius times the maximum multiplier. With
        // radius 20, target 40 and power 0.5, the radius becomes 30.
        if (explosionMode == ExplosionMode.CRIMSON_OVERDRIVE) {
            damage *= 1D + (KonosubaConfig.VALUES.wizard.overdriveMaximumDamageMultiplier.get() - 1D) * overdrivePower;
            double baseRadius = calculateRadius(instance, caster,
                    reserve * (double) KonosubaConfig.VALUES.wizard.explosionMagiculeFraction.get(),
                    goddess, false);
            double overdriveRadius = baseRadius * KonosubaConfig.VALUES.wizard.overdriveMaximumRadiusMultiplier.get();
            radius += (overdriveRadius - radius) * overdrivePower;
        }
        int budget = goddess ? KonosubaConfig.VALUES.wizard.ultimateTerrainBudget.get()
                : KonosubaConfig.VALUES.wizard.terrainBudget.get();
        // Integer division, so focused casts get a quarter of the budget: 1000 becomes 250.
        if (focused) budget /= 4;
        // The target is taken from the runtime before begin is called with it.
        Vec3 target = ExplosionRuntime.consumeTarget(instance, caster, explosionMode);
        ExplosionRuntime.begin(instance, caster, target, radius, damage, goddess, focused, budget, mode);
        int base = goddess ? instance.isMastered(caster)
                ? KonosubaConfig.VALUES.wizard.ultimateAftermathMasteredSeconds.get()
                : KonosubaConfig.VALUES.wizard.ultimateAftermathSeconds.get()
                : instance.isMastered(caster)
                ? KonosubaConfig.VALUES.wizard.aftermathMasteredSeconds.get()
                : KonosubaConfig.VALUES.wizard.aftermathSeconds.get();
        instance.getOrCreateTag().putLong(AFTERMATH, caster.level().getGameTime() + base * 20L);
        int penalty = goddess ? KonosubaConfig.VALUES.wizard.ultimateAftermathAmplifier.get()
                : KonosubaConfig.VALUES.wizard.aftermathAmplifier.get();
        // Paralysis and fragility share the aftermath duration in ticks and the same amplifier.
        caster.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                base * 20, penalty, false, true));
        caster.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                base * 20, penalty, false, true));
        int cooldown = cooldown(instance, caster, explosionMode);
        // A non-positive configured cooldown leaves the existing cooldown untouched.
        if (cooldown > 0) instance.setCoolDown(cooldown, mode);
        instance.addMasteryPoint(caster);
        instance.markDirty();
    }

    private static int cooldown(ManasSkillInstance instance, LivingEntity caster, ExplosionMode mode) {
        boolean mastered = instance.isMastered(caster);
        return switch (mode) {
            // Only the EXPLOSION mode has ultimate cooldowns; focused and overdrive use the same
            // values for both skills.
            case EXPLOSION -> instance.getSkill() instanceof ExplosionGoddessSkill
                    ? mastered
                    ? KonosubaConfig.VALUES.wizard.ultimateCooldownMastered.get()
                    : KonosubaConfig.VALUES.wizard.ultimateCooldown.get()
                    : mastered
                    ? KonosubaConfig.VALUES.wizard.cooldownMastered.get()
                    : KonosubaConfig.VALUES.wizard.cooldown.get();
            case FOCUSED -> mastered
                    ? KonosubaConfig.VALUES.wizard.focusedCooldownMastered.get()
                    : KonosubaConfig.VALUES.wizard.focusedCooldown.get();
            case CRIMSON_OVERDRIVE -> mastered
                    ? KonosubaConfig.VALUES.wizard.overdriveCooldownMastered.get()
                    : KonosubaConfig.VALUES.wizard.overdriveCooldown.get();
        };
    }

    /**
     * Returns the share of the reserve to spend. Overdrive interpolates between its minimum and
     * maximum by the clamped power; for example, minimum 0.5, maximum 1.0 and power 0.4 give 0.7.
     */
    static double expenditureFraction(ExplosionMode mode, double overdrivePower) {
        return switch (mode) {
            case EXPLOSION -> KonosubaConfig.VALUES.wizard.explosionMagiculeFraction.get();
            case FOCUSED -> KonosubaConfig.VALUES.wizard.focusedMagiculeFraction.get();
            case CRIMSON_OVERDRIVE -> {
                double minimum = KonosubaConfig.VALUES.wizard.overdriveMinimumMagiculeFraction.get();
                double maximum = KonosubaConfig.VALUES.wizard.overdriveMaximumMagiculeFraction.get();
                yield minimum + (maximum - minimum)
                        * Math.clamp(overdrivePower, 0D, 1D);
            }
        };
    }

    static double minimumMagicules(ExplosionMode mode) {
        return switch (mode) {
            case EXPLOSION -> KonosubaConfig.VALUES.wizard.explosionMinimumMagicules.get();
            case FOCUSED -> KonosubaConfig.VALUES.wizard.focusedMinimumMagicules.get();
            case CRIMSON_OVERDRIVE -> KonosubaConfig.VALUES.wizard.overdriveMinimumMagicules.get();
        };
    }

    /**
     * The focused multiplier is applied after KonosubaBalanceMath.explosionDamage, so the cap
     * passed to that call does not bound focused damage.
     */
    private double calculateDamage(ManasSkillInstance instance, LivingEntity caster, double magicules, boolean goddess, boolean focused) {
        double base = goddess ? KonosubaConfig.VALUES.wizard.ultimateBaseDamage.get()
                : KonosubaConfig.VALUES.wizard.uniqueBaseDamage.get();
        double scale = goddess ? KonosubaConfig.VALUES.wizard.ultimateSqrtScale.get()
                : KonosubaConfig.VALUES.wizard.uniqueSqrtScale.get();
        boolean mastered = instance.isMastered(caster);
        double cap = goddess ? mastered ? KonosubaConfig.VALUES.wizard.ultimateDamageCapMastered.get()
                : KonosubaConfig.VALUES.wizard.ultimateDamageCap.get()
                : mastered ? KonosubaConfig.VALUES.wizard.uniqueDamageCapMastered.get()
                : KonosubaConfig.VALUES.wizard.uniqueDamageCap.get();
        double damage = KonosubaBalanceMath.explosionDamage(base, scale, magicules, cap);
        if (focused) {
            damage *= instance.isMastered(caster)
                    ? KonosubaConfig.VALUES.wizard.concentratedDamageMultiplierMastered.get()
                    : KonosubaConfig.VALUES.wizard.concentratedDamageMultiplier.get();
        }
        return damage;
    }

    private double calculateRadius(ManasSkillInstance instance, LivingEntity caster, double magicules, boolean goddess, boolean focused) {
        // Focused radius is a fixed configured value that does not depend on how many magicules
        // were spent.
        if (focused) {
            return instance.isMastered(caster)
                    ? KonosubaConfig.VALUES.wizard.concentratedRadiusMastered.get()
                    : KonosubaConfig.VALUES.wizard.concentratedRadius.get();
        }
        boolean mastered = instance.isMastered(caster);
        double cap = goddess ? mastered ? KonosubaConfig.VALUES.wizard.ultimateRadiusCapMastered.get()
                : KonosubaConfig.VALUES.wizard.ultimateRadiusCap.get()
                : mastered ? KonosubaConfig.VALUES.wizard.uniqueRadiusCapMastered.get()
                : KonosubaConfig.VALUES.wizard.uniqueRadiusCap.get();
        double baseRadius = goddess ? KonosubaConfig.VALUES.wizard.ultimateBaseRadius.get()
                : KonosubaConfig.VALUES.wizard.uniqueBaseRadius.get();
        return KonosubaBalanceMath.explosionRadius(baseRadius, magicules,
                KonosubaConfig.VALUES.wizard.radiusMagiculeSqrtDivisor.get(), cap);
    }

    public void resolveExplosionImpact(ManasSkillInstance instance, LivingEntity caster, Vec3 center,
                                       double radius, double damage, boolean focused, int mode) {
        ExplosionMode explosionMode = ExplosionMode.from(mode, this instanceof ExplosionGoddessSkill);
        // Barrier and resistance bypass get the same level, and the element is set to flame, only
        // when the source is a TensuraDamageSource.
        DamageSource source = createSource(instance, caster, DamageTypes.EXPLOSION, mode);
        boolean goddess = this instanceof ExplosionGoddessSkill;
        if (source instanceof TensuraDamageSource tensura) {
            float bypass = (float) (goddess ? KonosubaConfig.VALUES.wizard.ultimateBarrierBypass.get()
                    : KonosubaConfig.VALUES.wizard.uniqueBarrierBypass.get()).doubleValue();
            tensura.tensura$setBarrierBypassLevel(bypass);
            tensura.tensura$setResistanceBypassLevel(bypass);
            tensura.tensura$setElement(Element.FLAME);
        }
        // The vertical half-extent is never below 3 blocks. With radius 10 and a vertical scale of
        // 0.5 it is 5; with radius 4 it would be 2, so 3 is used.
        double halfHeight = Math.max(3D, radius * explosionMode.verticalScale());
        AABB bounds = new AABB(center.x - radius, center.y - halfHeight, center.z - radius,
                center.x + radius, center.y + halfHeight, center.z + radius);
        // The box is a coarse query that skips protected allies; the exact blast shape is decided
        // by the normalized distance below.
        for (LivingEntity target : caster.level().getEntitiesOfClass(LivingEntity.class, bounds,
                entity -> !MisariaAllyHelper.isProtected(caster, entity))) {
            // Horizontal distance ignores height, while vertical distance is measured from the
            // middle of the target's bounding box.
            double horizontal = target.position().subtract(center).multiply(1D, 0D, 1D).length();
            double vertical = target.getY() + target.getBbHeight() * 0.5D - center.y;
            double distance = ExplosionGeometry.normalizedDamageDistance(
                    explosionMode, horizontal, vertical, radius);
            // A normalized distance above 1 means the target lies in the box but outside the blast
            // shape.
            if (distance > 1D) continue;
            double minimumFalloff = focused
                    ? KonosubaConfig.VALUES.wizard.concentratedMinimumFalloff.get()
                    : KonosubaConfig.VALUES.wizard.ordinaryMinimumFalloff.get();
            // Falloff is linear with a floor. At distance 0.9 with a 0.25 minimum, the result is
            // max(0.25, 0.1) = 0.25.
            double falloff = Math.max(minimumFalloff, 1D - distance);
            // Overdrive gives full damage inside the innermost 0.28 of the normalized distance.
            if (explosionMode == ExplosionMode.CRIMSON_OVERDRIVE && distance <= 0.28D) {
                falloff = 1D;
            }
            // Clearing the invulnerability window lets this hit land even if the target was
            // damaged moments before.
            target.invulnerableTime = 0;
            // Ultimate explosion outright kills targets far below the caster's EP, except creative players
            if (goddess && EpQueries.maximum(target) < EpQueries.maximum(caster)
                    * KonosubaConfig.VALUES.wizard.ultimateExecutionTargetEpFraction.get()
                    && !(target instanceof Player player && player.isCreative())) {
                // Health is set to zero and die is called with the explosion source, so the death
                // is attributed to this skill's source.
                target.setHealth(0F);
                target.die(source);
            } else {
                target.hurt(source, (float) (damage * falloff));
            }
        }
    }

    private void reconcileRegeneration(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (attr == null) return;
        // The goddess skill gets 0, which passes false as the presence flag. A configured 0 does
        // the same.
        double amount = this instanceof ExplosionGoddessSkill ? 0D
                : (instance.isMastered(entity)
                ? KonosubaConfig.VALUES.wizard.uniqueRegenerationMastered.get()
                : KonosubaConfig.VALUES.wizard.uniqueRegeneration.get()).doubleValue();
        OwnedAttributeModifiers.reconcile(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                CRIMSON_REGEN, amount != 0.0D, amount, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Casts from the entity's view up to the configured targeting range, with any fluid counting
     * as a hit surface.
     */
    public static Vec3 aimPoint(LivingEntity entity) {
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(entity.level(), entity,
                ClipContext.Fluid.ANY, KonosubaConfig.VALUES.wizard.targetingRange.get());
        return hit.getLocation();
    }

    /**
     * Every resource id built here uses the misaria namespace.
     */
    protected static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("misaria", path); }
}
