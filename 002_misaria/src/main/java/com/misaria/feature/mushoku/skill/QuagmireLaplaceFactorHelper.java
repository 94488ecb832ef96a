/*
 * Keeps the Laplace factor for Quagmire and Education God holders who lack Laplace, on the server.
 * Each maintain pass measures both maxima without its own corrections, then corrects max aura to
 * zero and max magicule to their sum with ADD_VALUE modifiers. It then moves current aura plus
 * magicule into magicule and clamps both pools. afterDeathRespawn sets a flag that makes the next
 * pass refill magicule to its maximum. Without the factor, a pass removes both corrections and
 * clamps current energy.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Keeps the Quagmire/Education God Laplace factor in place: while the factor is
 * held, the maximum aura is corrected to zero and the maximum magicule is
 * corrected to the combined limit of both pools.
 */
public final class QuagmireLaplaceFactorHelper {
    private static final double EPSILON = 1.0e-6;
    /**
     * Written on every pass that applies the corrections, and removed when the factor is gone.
     */
    private static final String INITIALIZED = "quagmire_laplace_applied";
    private static final ResourceLocation AURA_CORRECTION =
            id("quagmire_laplace_aura_ratio");
    private static final ResourceLocation MAGICULE_CORRECTION =
            id("quagmire_laplace_magicule_ratio");

    /**
     * No separate setup is needed because maintain measures from scratch every time.
     */
    public static void initialize(LivingEntity owner) { maintain(owner); }

    public static void maintain(LivingEntity owner) {
        if (owner.level().isClientSide) return;
        AttributeInstance aura = owner.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance magicule = owner.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (aura == null || magicule == null) return;

        if (!hasFactor(owner)) {
            aura.removeModifier(AURA_CORRECTION);
            magicule.removeModifier(MAGICULE_CORRECTION);
            owner.getPersistentData().remove(INITIALIZED);
            clampCurrentEnergy(owner);
            return;
        }

        // Measure both limits without this helper's own corrections.
        double baseAura = calculateWithout(aura, AURA_CORRECTION);
        double baseMagicule = calculateWithout(magicule, MAGICULE_CORRECTION);
        // Negative maxima count as zero; for example, aura 300 and magicule 700 give a limit of
        // 1000.
        double totalLimit = Math.max(0D, baseAura) + Math.max(0D, baseMagicule);
        // Read before the corrections move the maxima; negative aura is clipped but magicule is
        // taken as is.
        double totalBefore = TensuraEnergyAccess.getMagicule(owner)
                + Math.max(0D, TensuraEnergyAccess.getAura(owner));

        // The aura target is zero, so the correction cancels the whole uncorrected value; with
        // base 100 and no other modifiers it is −100.
        applyCorrection(aura, AURA_CORRECTION, 0D);
        applyCorrection(magicule, MAGICULE_CORRECTION, totalLimit);

        // Move the combined pool into magicule once the corrected maximum is in place.
        TensuraEnergyAccess.setMagicule(owner, Math.min(EnergyHelper.getMaxMagicule(owner), totalBefore));
        owner.getPersistentData().putBoolean(INITIALIZED, true);
        // The refill runs after the combined limit is in place, so it fills to the corrected
        // maximum.
        if (owner.getPersistentData().getBoolean("quagmire_laplace_respawn_refill")) {
            TensuraEnergyAccess.setMagicule(owner, EnergyHelper.getMaxMagicule(owner));
            owner.getPersistentData().remove("quagmire_laplace_respawn_refill");
        }
        // While the factor is held this always zeroes current aura.
        clampCurrentEnergy(owner);
    }

    /**
     * Laplace takes precedence, so its holders never count as having this factor.
     */
    public static boolean hasFactor(LivingEntity owner) {
        boolean owns = SkillUtils.hasSkill(owner, MisariaSkills.QUAGMIRE.get())
                || SkillUtils.hasSkill(owner, MisariaSkills.EDUCATION_GOD.get());
        return owns && !SkillUtils.hasSkill(owner, MisariaSkills.LAPLACE.get());
    }

    public static void afterDeathRespawn(LivingEntity owner) {
        // Holders without the factor get no refill.
        if (!hasFactor(owner)) return;
        // Picked up and cleared by the next maintain pass, which refills magicule.
        owner.getPersistentData().putBoolean("quagmire_laplace_respawn_refill", true);
    }

    /**
     * Removes this helper's maximum aura and magicule corrections.
     */
    static void yieldToMagicGod(LivingEntity owner) {
        AttributeInstance aura = owner.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance magicule = owner.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (aura != null) aura.removeModifier(AURA_CORRECTION);
        if (magicule != null) magicule.removeModifier(MAGICULE_CORRECTION);
    }

    /**
     * Repeats the attribute formula (base + adds) × (1 + base multipliers) × product of (1 + total
     * multipliers) with one id skipped, then sanitizes the result into the attribute's range. For
     * example, base 100, add 50 and a total multiplier of 1.0 give 300.
     */
    private static double calculateWithout(AttributeInstance attribute, ResourceLocation excluded) {
        double add = 0D;
        double multiplyBase = 0D;
        double multiplyTotal = 1D;
        for (AttributeModifier modifier : attribute.getModifiers()) {
            if (modifier.is(excluded)) continue;
            switch (modifier.operation()) {
                case ADD_VALUE -> add += modifier.amount();
                case ADD_MULTIPLIED_BASE -> multiplyBase += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> multiplyTotal *= 1D + modifier.amount();
            }
        }
        double value = (attribute.getBaseValue() + add)
                * (1D + multiplyBase) * multiplyTotal;
        return attribute.getAttribute().value().sanitizeValue(value);
    }

    /**
     * Same solving as the Laplace reserve correction, except that a degenerate scale or a
     * near-zero correction removes the modifier instead of keeping a stale one.
     */
    private static void applyCorrection(AttributeInstance attribute, ResourceLocation id, double target) {
        double baseAdd = 0D;
        double multiplyBase = 0D;
        double multiplyTotal = 1D;
        for (AttributeModifier modifier : attribute.getModifiers()) {
            if (modifier.is(id)) continue;
            switch (modifier.operation()) {
                case ADD_VALUE -> baseAdd += modifier.amount();
                case ADD_MULTIPLIED_BASE -> multiplyBase += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> multiplyTotal *= 1D + modifier.amount();
            }
        }

        double scale = (1D + multiplyBase) * multiplyTotal;
        if (!Double.isFinite(scale) || Math.abs(scale) < EPSILON) {
            attribute.removeModifier(id);
            return;
        }

        double correction = target / scale - attribute.getBaseValue() - baseAdd;
        // A correction of about zero means the target is already met without one.
        if (!Double.isFinite(correction) || Math.abs(correction) < EPSILON) {
            attribute.removeModifier(id);
            return;
        }

        AttributeModifier existing = attribute.getModifier(id);
        if (existing == null || Math.abs(existing.amount() - correction) > EPSILON
                || existing.operation() != AttributeModifier.Operation.ADD_VALUE) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(
                    id, correction, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void clampCurrentEnergy(LivingEntity owner) {
        // Negative maxima are treated as zero for clamping.
        double maxAura = Math.max(0D, EnergyHelper.getMaxAura(owner));
        double maxMagicule = Math.max(0D, EnergyHelper.getMaxMagicule(owner));
        // While the factor is held, no aura is kept.
        if (hasFactor(owner)) {
            TensuraEnergyAccess.setAura(owner, 0D);
        } else if (TensuraEnergyAccess.getAura(owner) > maxAura) {
            TensuraEnergyAccess.setAura(owner, maxAura);
        }
        if (TensuraEnergyAccess.getMagicule(owner) > maxMagicule) {
            TensuraEnergyAccess.setMagicule(owner, maxMagicule);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    private QuagmireLaplaceFactorHelper() {
    }
}
