/*
 * Applies and reverses passive energy rules for holders of a Laplace factor skill, on the server
 * only. For redirecting holders (a factor skill but not Laplace), it moves base max aura into base
 * max magicule and records the amount in persistent data. A modifier then forces max aura to zero,
 * and current aura is poured into magicule on every pass. Laplace holders instead get a max aura
 * pinned to a configured reserve and an aura regeneration multiplier, and any earlier transfer is
 * given back. When every factor skill is lost, all modifiers are stripped, the recorded aura is
 * returned and current energy is clamped to the new maxima.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.laplace.LaplaceEnergyMath;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Reversible passive rules for every Laplace factor. */
public final class LaplaceFactorHelper {
    /**
     * Tolerance for treating a scale as zero and for skipping a rewrite when the stored correction
     * already matches.
     */
    private static final double EPSILON = 1.0E-6D;
    /**
     * Persistent-data flag that marks a base-aura transfer as pending reversal; maintain only
     * gives aura back while it is set.
     */
    private static final String INITIALIZED = "misaria_laplace_factor_v1";
    /**
     * Running total of base max aura moved into magicule; it is added back to aura, and taken from
     * magicule, on reversal.
     */
    private static final String TRANSFERRED_BASE_AURA =
            "misaria_laplace_transferred_base_aura";
    /**
     * Applied as an ADD_MULTIPLIED_TOTAL of -1, which multiplies the final max aura by zero
     * whatever other modifiers add.
     */
    private static final ResourceLocation ZERO_AURA = id("laplace_factor_zero_aura");
    private static final ResourceLocation MAGIC_GOD_AURA_CORRECTION = id("magic_god_fixed_aura");
    private static final ResourceLocation MAGIC_GOD_AURA_REGEN = id("magic_god_aura_regeneration");
    private static final ResourceLocation LEARNING = id("laplace_factor_learning");
    private static final ResourceLocation MASTERY = id("laplace_factor_mastery");

    /**
     * The first time a redirecting holder is seen, the whole base aura is moved. For example, base
     * aura 200 and base magicule 500 become 0 and 700, with 200 recorded. The flag keeps later
     * calls from transferring again, and maintain then does the regular upkeep.
     */
    public static void initialize(LivingEntity entity) {
        if (entity.level().isClientSide || !hasFactor(entity)) {
            return;
        }
        boolean zeroAura = redirectsAura(entity);
        AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // Entities without both Tensura max-energy attributes are left untouched.
        if (aura == null || magicule == null) {
            return;
        }
        if (zeroAura) {
            if (!entity.getPersistentData().getBoolean(INITIALIZED)) {
                // A negative base aura counts as zero, so nothing negative is recorded or moved.
                double transferred = Math.max(0.0D, aura.getBaseValue());
                entity.getPersistentData().putDouble(TRANSFERRED_BASE_AURA, transferred);
                magicule.setBaseValue(magicule.getBaseValue() + transferred);
                aura.setBaseValue(0.0D);
                // Runs after max magicule has grown, so the cap inside transferCurrentAura leaves
                // room for the moved aura.
                transferCurrentAura(entity);
                entity.getPersistentData().putBoolean(INITIALIZED, true);
            }
        }
        maintain(entity);
    }

    /**
     * Per-tick upkeep with three paths: no factor undoes everything, a Laplace holder gets the
     * reserve rules, and a redirecting holder gets the zero-aura rules.
     */
    public static void maintain(LivingEntity entity) {
        if (entity.level().isClientSide) {
            return;
        }
        AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // This attribute may be absent; that only skips the regeneration modifier.
        AttributeInstance auraRegen = entity.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
        if (aura == null || magicule == null) {
            return;
        }
        // No factor held: every modifier this helper may have added is removed, whichever path
        // added it.
        if (!hasFactor(entity)) {
            aura.removeModifier(ZERO_AURA);
            aura.removeModifier(MAGIC_GOD_AURA_CORRECTION);
            if (auraRegen != null) {
                auraRegen.removeModifier(MAGIC_GOD_AURA_REGEN);
            }
            remove(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING);
            remove(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY);
            if (entity.getPersistentData().getBoolean(INITIALIZED)) {
                // For example, a recorded 200 with base aura 0 and base magicule 700 gives aura
                // 200 and magicule 500. Magicule is floored at zero if it has dropped since.
                double transferred = Math.max(0.0D,
                        entity.getPersistentData().getDouble(TRANSFERRED_BASE_AURA));
                if (transferred > 0.0D) {
                    aura.setBaseValue(aura.getBaseValue() + transferred);
                    magicule.setBaseValue(Math.max(0.0D, magicule.getBaseValue() - transferred));
                }
                entity.getPersistentData().remove(INITIALIZED);
                entity.getPersistentData().remove(TRANSFERRED_BASE_AURA);
                // Max magicule just shrank and max aura grew, so current pools are cut back to the
                // new limits.
                TensuraEnergyAccess.setAura(entity,
                        Math.min(TensuraEnergyAccess.getAura(entity),
                                EnergyHelper.getMaxAura(entity)));
                TensuraEnergyAccess.setMagicule(entity,
                        Math.min(TensuraEnergyAccess.getMagicule(entity),
                                EnergyHelper.getMaxMagicule(entity)));
            }
            return;
        }

        boolean zeroAura = redirectsAura(entity);
        boolean magicGod = isMagicGod(entity);
        apply(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING,
                MisariaConfig.VALUES.laplaceFactorLearningBonus.get());
        apply(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY,
                MisariaConfig.VALUES.laplaceFactorMasteryBonus.get());
        // Reached only by Laplace holders, because a factor holder without Laplace always
        // redirects. Quagmire's corrections are removed first so they don't hold max aura at zero
        // under the reserve.
        if (!zeroAura) {
            QuagmireLaplaceFactorHelper.yieldToMagicGod(entity);
            aura.removeModifier(ZERO_AURA);
            // A holder who redirected before gaining Laplace gets the recorded base aura back, the
            // same way as when the factor is lost.
            if (entity.getPersistentData().getBoolean(INITIALIZED)) {
                double transferred = Math.max(0.0D,
                        entity.getPersistentData().getDouble(TRANSFERRED_BASE_AURA));
                if (transferred > 0.0D) {
                    aura.setBaseValue(aura.getBaseValue() + transferred);
                    magicule.setBaseValue(Math.max(0.0D, magicule.getBaseValue() - transferred));
                }
                entity.getPersistentData().remove(INITIALIZED);
                entity.getPersistentData().remove(TRANSFERRED_BASE_AURA);
            }
            if (magicGod) {
                // The max aura is pinned to the configured reserve, whatever other modifiers
                // exist.
                applyAbsoluteCorrection(aura, MAGIC_GOD_AURA_CORRECTION,
                        MisariaConfig.VALUES.magicGodAuraReserve.get());
                if (auraRegen != null) {
                    // The config value is the whole multiplier, so one is subtracted for
                    // ADD_MULTIPLIED_TOTAL. For example, 3.0 becomes +2.0 and triples the
                    // regeneration.
                    auraRegen.addOrReplacePermanentModifier(new AttributeModifier(
                            MAGIC_GOD_AURA_REGEN,
                            MisariaConfig.VALUES.magicGodAuraRegenMultiplier.get() - 1.0D,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
                // The max aura may have just dropped to the reserve, so current aura is clamped to
                // it.
                TensuraEnergyAccess.setAura(entity,
                        Math.min(TensuraEnergyAccess.getAura(entity),
                                EnergyHelper.getMaxAura(entity)));
            } else {
                aura.removeModifier(MAGIC_GOD_AURA_CORRECTION);
                if (auraRegen != null) {
                    auraRegen.removeModifier(MAGIC_GOD_AURA_REGEN);
                }
            }
            return;
        }
        // The Laplace reserve correction must not stay on a redirecting holder.
        aura.removeModifier(MAGIC_GOD_AURA_CORRECTION);
        // Base aura gained since the last pass is moved too and added to the record, so reversal
        // returns all of it. For example, a record of 200 plus a new base aura of 50 gives
        // magicule +50 and a record of 250.
        if (aura.getBaseValue() > 0.0D) {
            double gained = aura.getBaseValue();
            magicule.setBaseValue(magicule.getBaseValue() + gained);
            aura.setBaseValue(0.0D);
            entity.getPersistentData().putDouble(TRANSFERRED_BASE_AURA,
                    entity.getPersistentData().getDouble(TRANSFERRED_BASE_AURA) + gained);
            entity.getPersistentData().putBoolean(INITIALIZED, true);
        }
        aura.addOrReplacePermanentModifier(new AttributeModifier(ZERO_AURA, -1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        if (auraRegen != null) {
            auraRegen.removeModifier(MAGIC_GOD_AURA_REGEN);
        }
        // Runs every pass, so aura regenerated or granted since the last tick ends up in magicule.
        transferCurrentAura(entity);
    }

    /**
     * Only redirecting holders have their gain converted, using the configured multiplier;
     * everyone else keeps the amount as given.
     */
    public static double scaleEpGain(LivingEntity entity, double amount) {
        return redirectsAura(entity)
                ? redirectedMagiculeGain(amount, MisariaConfig.VALUES.laplaceFactorEpMultiplier.get())
                : amount;
    }

    /** Converts the native aura half of a gain into its redirected magicule gain. */
    public static double redirectedMagiculeGain(double nativeHalf, double totalMultiplier) {
        return LaplaceEnergyMath.redirectedMagiculeGain(nativeHalf, totalMultiplier);
    }

    /**
     * Any one of the five skills grants the factor.
     */
    public static boolean hasFactor(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, MisariaSkills.ORIGINATOR.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.TECHNIQUE_GOD.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.DEMONIC_SOUL.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.DEMON_GOD.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.LAPLACE.get());
    }

    public static boolean isMagicGod(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, MisariaSkills.LAPLACE.get());
    }

    /**
     * Laplace overrides the other four, so its holders keep their aura pool.
     */
    public static boolean redirectsAura(LivingEntity entity) {
        return !isMagicGod(entity) && (SkillUtils.hasSkill(entity, MisariaSkills.ORIGINATOR.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.TECHNIQUE_GOD.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.DEMONIC_SOUL.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.DEMON_GOD.get()));
    }

    /**
     * Current aura is added to magicule, capped at max magicule, so any excess is lost. Aura is
     * then set to zero even when there was nothing to move.
     */
    private static void transferCurrentAura(LivingEntity entity) {
        double currentAura = Math.max(0.0D, TensuraEnergyAccess.getAura(entity));
        if (currentAura > 0.0D) {
            TensuraEnergyAccess.setMagicule(entity, Math.min(EnergyHelper.getMaxMagicule(entity),
                    TensuraEnergyAccess.getMagicule(entity) + currentAura));
        }
        TensuraEnergyAccess.setAura(entity, 0.0D);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    /**
     * The amount is a fraction under ADD_MULTIPLIED_TOTAL, e.g. 0.5 makes the final value 1.5
     * times larger. A missing attribute is skipped.
     */
    private static void apply(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute != null) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void remove(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null) {
            attribute.removeModifier(id);
        }
    }

    /**
     * Finds the ADD_VALUE amount c that brings the final value to target, leaving this id's own
     * modifier out of the sums. Final = (base + add + c) × (1 + base multipliers) × product of (1
     * + total multipliers), so c = target / scale − base − add. For example, base 100, add 20,
     * base multiplier 0.5 and one total of 1.0 give scale 3; a target of 300 gives c = −20, and
     * (100 + 20 − 20) × 3 = 300.
     */
    private static void applyAbsoluteCorrection(AttributeInstance attribute, ResourceLocation id, double target) {
        double addValue = 0.0D;
        double multipliedBase = 0.0D;
        double multipliedTotal = 1.0D;
        for (AttributeModifier modifier : attribute.getModifiers()) {
            if (modifier.is(id)) {
                continue;
            }
            switch (modifier.operation()) {
                case ADD_VALUE -> addValue += modifier.amount();
                case ADD_MULTIPLIED_BASE -> multipliedBase += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> multipliedTotal *= 1.0D + modifier.amount();
            }
        }
        double scale = (1.0D + multipliedBase) * multipliedTotal;
        // With a zero or non-finite scale no correction can reach the target, so any existing
        // modifier is left as it is.
        if (!Double.isFinite(scale) || Math.abs(scale) < EPSILON) {
            return;
        }
        double correction = target / scale - attribute.getBaseValue() - addValue;
        AttributeModifier current = attribute.getModifier(id);
        // Rewrites only when the amount differs by more than EPSILON or the operation changed, so
        // steady ticks don't replace the modifier.
        if (current == null || Math.abs(current.amount() - correction) > EPSILON
                || current.operation() != AttributeModifier.Operation.ADD_VALUE) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(id, correction,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private LaplaceFactorHelper() {
    }
}
