/*
 * Keeps an entity that has Quagmire or Education God at zero maximum aura and raises its maximum
 * magicule by what its aura maximum would otherwise be, using one ADD_VALUE modifier per
 * attribute. maintain works out each pool's value without its own modifier, then solves for the
 * additive amount that makes the final value reach the target. When the entity has neither skill,
 * the modifiers and the marker flag are removed. Current energy is clamped afterwards, and aura is
 * emptied while the factor holds.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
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

public final class QuagmireLaplaceFactorHelper {
    /**
     * Tolerance below which a correction or a change in one counts as zero, so rounding noise does
     * not rewrite the modifier.
     */
    private static final double EPSILON = 1.0E-6D;
    /**
     * Persistent flag set while the corrections apply and removed once the factor is gone.
     */
    private static final String INITIALIZED = "quagmire_laplace_applied";
    private static final ResourceLocation AURA_CORRECTION = id("quagmire_laplace_aura_ratio");
    private static final ResourceLocation MAGICULE_CORRECTION = id("quagmire_laplace_magicule_ratio");

    public static void initialize(LivingEntity entity) {
        maintain(entity);
    }

    /**
     * Server side only; entities lacking either energy attribute are left untouched.
     */
    public static void maintain(LivingEntity entity) {
        if (entity.level().isClientSide) {
            return;
        }

        AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (aura == null || magicule == null) {
            return;
        }

        if (!hasFactor(entity)) {
            aura.removeModifier(AURA_CORRECTION);
            magicule.removeModifier(MAGICULE_CORRECTION);
            entity.getPersistentData().remove(INITIALIZED);
            clampCurrentEnergy(entity);
            return;
        }

        // Capacity of each pool as it would be without this helper's own corrections.
        double auraWithoutLaplace = calculateWithout(aura, AURA_CORRECTION);
        double magiculeWithoutLaplace = calculateWithout(magicule, MAGICULE_CORRECTION);
        // Each pool's own correction is left out of its input, so repeated calls reach the same
        // result. Negatives count as 0: aura 100 and magicule 300 give a magicule target of 400
        // and an aura target of 0.
        double combinedEnergy = Math.max(0.0D, auraWithoutLaplace) + Math.max(0.0D, magiculeWithoutLaplace);

        // Merge both capacities into magicule and bring aura capacity down to zero.
        applyCorrection(aura, AURA_CORRECTION, 0.0D);
        applyCorrection(magicule, MAGICULE_CORRECTION, combinedEnergy);

        entity.getPersistentData().putBoolean(INITIALIZED, true);
        clampCurrentEnergy(entity);
    }

    public static boolean hasFactor(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, (ManasSkill) MisariaSkills.QUAGMIRE.get())
                || SkillUtils.hasSkill(entity, (ManasSkill) MisariaSkills.EDUCATION_GOD.get());
    }

    /**
     * Recomputes the attribute without one modifier: (base + adds) × (1 + sum of base multipliers)
     * × product of (1 + total multipliers), then sanitizeValue limits it to the attribute's range.
     * Base 100, add 20, base multiplier 0.5, total 0.1 gives 120 × 1.5 × 1.1 = 198.
     */
    private static double calculateWithout(AttributeInstance attribute, ResourceLocation omittedId) {
        double add = 0.0D;
        double multiplyBase = 0.0D;
        double multiplyTotal = 1.0D;
        for (AttributeModifier modifier : attribute.getModifiers()) {
            if (modifier.is(omittedId)) continue;
            switch (modifier.operation()) {
                case ADD_VALUE -> add += modifier.amount();
                case ADD_MULTIPLIED_BASE -> multiplyBase += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> multiplyTotal *= (1.0D + modifier.amount());
            }
        }
        double value = (attribute.getBaseValue() + add) * (1.0D + multiplyBase) * multiplyTotal;
        return ((Attribute) attribute.getAttribute().value()).sanitizeValue(value);
    }

    /**
     * Solves desiredFinal = (base + add + c) × divisor for the additive c. Target 400 on base 300
     * with no other modifiers gives c = 100; with divisor 2 it gives 200 − 300 = −100.
     */
    private static void applyCorrection(AttributeInstance attribute, ResourceLocation id, double desiredFinal) {
        double add = 0.0D;
        double multiplyBase = 0.0D;
        double multiplyTotal = 1.0D;
        for (AttributeModifier modifier : attribute.getModifiers()) {
            if (modifier.is(id)) continue;
            switch (modifier.operation()) {
                case ADD_VALUE -> add += modifier.amount();
                case ADD_MULTIPLIED_BASE -> multiplyBase += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> multiplyTotal *= (1.0D + modifier.amount());
            }
        }

        double divisor = (1.0D + multiplyBase) * multiplyTotal;
        // A zero or non-finite divisor means no added amount can reach the target, so the
        // correction is removed.
        if (!Double.isFinite(divisor) || Math.abs(divisor) < EPSILON) {
            attribute.removeModifier(id);
            return;
        }

        double correction = desiredFinal / divisor - attribute.getBaseValue() - add;
        // Corrections too small to matter are removed rather than stored.
        if (!Double.isFinite(correction) || Math.abs(correction) < EPSILON) {
            attribute.removeModifier(id);
            return;
        }

        // Replaced only when the amount drifts beyond EPSILON or the operation differs, so a
        // steady state adds nothing on each call.
        AttributeModifier existing = attribute.getModifier(id);
        if (existing == null
                || Math.abs(existing.amount() - correction) > EPSILON
                || existing.operation() != AttributeModifier.Operation.ADD_VALUE) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(
                    id,
                    correction,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }
    }

    /**
     * Reads maxima after the corrections, floored at 0, so a magicule pool above its new maximum
     * is cut down to it.
     */
    private static void clampCurrentEnergy(LivingEntity entity) {
        double maxAura = Math.max(0.0D, EnergyHelper.getMaxAura(entity));
        double maxMagicule = Math.max(0.0D, EnergyHelper.getMaxMagicule(entity));
        if (hasFactor(entity)) {
            // Aura is merged into magicule, so the current aura is emptied.
            TensuraEnergyAccess.setAura(entity, 0.0D);
        } else if (TensuraEnergyAccess.getAura(entity) > maxAura) {
            TensuraEnergyAccess.setAura(entity, maxAura);
        }

        if (TensuraEnergyAccess.getMagicule(entity) > maxMagicule) {
            TensuraEnergyAccess.setMagicule(entity, maxMagicule);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    private QuagmireLaplaceFactorHelper() {
    }
}
