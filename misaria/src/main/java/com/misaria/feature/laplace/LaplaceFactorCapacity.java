/*
 * Keeps an entity's magicule and aura maxima and current values in line with the mode that
 * LaplaceAuraPolicy resolves for it. maintain is the entry point. It runs when the entity is
 * enabled or still carries markers from earlier data, moves any legacy base-aura transfer back,
 * strips the old modifiers, then either applies the combined layout or splits energy back into two
 * separate pools. maximumMagicule and auraReserve take their caps from combinedMaximum, which adds
 * both pools while ignoring this class's own modifiers. afterDeathRespawn only sets a flag, which
 * the next maintain call uses up to refill both pools.
 */
package com.misaria.feature.laplace;

import com.misaria.feature.mushoku.skill.LaplaceAuraPolicy;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.MisariaConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Merges the magicule and aura pools of Laplace factor holders into one
 * combined capacity, optionally keeping a fixed aura reserve, and migrates
 * older stored data.
 */
public final class LaplaceFactorCapacity {
    /**
     * Attached to max aura as an ADD_MULTIPLIED_TOTAL modifier of -1, which brings max aura to
     * zero in combined modes that keep no reserve.
     */
    private static final ResourceLocation ZERO =
            id("laplace_factor_zero_aura");
    private static final ResourceLocation OLD_AURA =
            id("quagmire_laplace_aura_ratio");
    private static final ResourceLocation OLD_MAGICULE =
            id("quagmire_laplace_magicule_ratio");
    private static final ResourceLocation FIXED_AURA =
            id("magic_god_fixed_aura");
    private static final String LEGACY = "misaria_laplace_factor_v1";
    private static final String TRANSFERRED =
            "misaria_laplace_transferred_base_aura";
    private static final String VERSION = "misaria_laplace_capacity_version";
    private static final String REFILL = "quagmire_laplace_respawn_refill";
    private static final String RESERVE_INITIALIZED =
            "misaria_laplace_fixed_reserve_v1";

    /**
     * Upper bound for the combined maximum, and also the cap used when a pool's attribute is not a
     * RangedAttribute.
     */
    public static final double STORAGE_LIMIT = 4_294_967_294D;

    public static boolean active(LivingEntity entity) {
        return LaplaceAuraPolicy.resolve(entity)
                != LaplaceAuraPolicy.Mode.NONE;
    }

    public static double maximumMagicule(LivingEntity entity) {
        // With a combined maximum of 1000 and a reserve of 200, magicule may reach 800.
        return Math.max(0, combinedMaximum(entity) - auraReserve(entity));
    }

    /**
     * Nonzero only in FIXED_MAGIC_GOD mode. It is the smallest of the configured reserve, the aura
     * pool limit and the combined maximum, floored at 0; with values 500, 300 and 1000 the reserve
     * is 300.
     */
    public static double auraReserve(LivingEntity entity) {
        if (LaplaceAuraPolicy.resolve(entity)
                != LaplaceAuraPolicy.Mode.FIXED_MAGIC_GOD) return 0;
        AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        if (aura == null) return 0;
        return Math.max(0, Math.min(combinedMaximum(entity), Math.min(
                MisariaConfig.VALUES.magicGodAuraReserve.get(),
                poolLimit(entity, aura,
                        TensuraAttributes.LIMITED_SPIRITUAL_MAX_AURA))));
    }
    private static double combinedMaximum(LivingEntity entity) {
        AttributeInstance magicule = entity.getAttribute(
                TensuraAttributes.MAX_MAGICULE), aura =
                entity.getAttribute(TensuraAttributes.MAX_AURA);
        if (magicule == null || aura == null) return 0;
        double raw = unadjusted(magicule) + unadjusted(aura);
        double limit = poolLimit(entity, magicule,
                TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE)
                + poolLimit(entity, aura,
                TensuraAttributes.LIMITED_SPIRITUAL_MAX_AURA);
        // The raw sum is clamped by the summed pool limits and by STORAGE_LIMIT; a raw sum of 1500
        // with limits adding to 1200 gives 1200.
        return Math.max(0, Math.min(STORAGE_LIMIT, Math.min(raw, limit)));
    }

    public static double statisticalCapacity(LivingEntity entity) {
        AttributeInstance magicule = entity.getAttribute(
                TensuraAttributes.MAX_MAGICULE), aura =
                entity.getAttribute(TensuraAttributes.MAX_AURA);
        // Uses base values only, with no modifiers, and counts a missing attribute, NaN or a
        // negative value as 0.
        return positive(magicule == null ? 0 : magicule.getBaseValue())
                + positive(aura == null ? 0 : aura.getBaseValue());
    }

    public static void maintain(LivingEntity entity) {
        if (entity.level().isClientSide) return;
        AttributeInstance magicule = entity.getAttribute(
                TensuraAttributes.MAX_MAGICULE), aura =
                entity.getAttribute(TensuraAttributes.MAX_AURA);
        if (magicule == null || aura == null) return;
        boolean enabled = active(entity);
        // Leftover markers from earlier data count as ownership, so cleanup still runs after the
        // mode has become NONE.
        boolean owned = entity.getPersistentData().contains(VERSION)
                || entity.getPersistentData().getBoolean(LEGACY)
                || entity.getPersistentData().getBoolean("quagmire_laplace_applied")
                || aura.getModifier(ZERO) != null
                || aura.getModifier(OLD_AURA) != null
                || aura.getModifier(FIXED_AURA) != null
                || magicule.getModifier(OLD_MAGICULE) != null;
        if (!enabled && !owned) return;

        double beforeMagicule = TensuraEnergyAccess.getMagicule(entity),
                beforeAura = TensuraEnergyAccess.getAura(entity),
                available = beforeMagicule + beforeAura;
        // If the current values add up to a non-finite number, nothing is changed, so NaN is never
        // written back.
        if (!Double.isFinite(available)) return;
        if (entity.getPersistentData().getBoolean(LEGACY)) {
            // Moves back no more than the stored amount and no more than the current magicule
            // base. With a magicule base of 400 and 600 stored, 400 moves.
            double moved = Math.min(positive(magicule.getBaseValue()),
                    positive(entity.getPersistentData().getDouble(TRANSFERRED)));
            aura.setBaseValue(aura.getBaseValue() + moved);
            magicule.setBaseValue(magicule.getBaseValue() - moved);
        }
        // These removals run whenever the entity is enabled or owned, whether or not the legacy
        // flag was true.
        entity.getPersistentData().remove(LEGACY);
        entity.getPersistentData().remove(TRANSFERRED);
        aura.removeModifier(OLD_AURA);
        magicule.removeModifier(OLD_MAGICULE);
        entity.getPersistentData().remove("quagmire_laplace_applied");

        if (enabled) {
            boolean fixed = LaplaceAuraPolicy.resolve(entity)
                    == LaplaceAuraPolicy.Mode.FIXED_MAGIC_GOD;
            // Fixed mode needs a real aura pool to hold the reserve, so the zero modifier is
            // removed there. Other enabled modes add it only once.
            if (fixed) aura.removeModifier(ZERO);
            else if (aura.getModifier(ZERO) == null) {
                aura.addOrReplacePermanentModifier(new AttributeModifier(
                        ZERO, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            // Version 2 marks the entity as owned, so later calls clean up even if the mode
            // changes.
            entity.getPersistentData().putInt(VERSION, 2);

            double maximum = maximumMagicule(entity),
                    reserve = auraReserve(entity);
            boolean refill = entity.getPersistentData().getBoolean(REFILL),
                    initializeReserve = fixed && !entity.getPersistentData()
                    .getBoolean(RESERVE_INITIALIZED);
            // On a refill after respawn, both pools are filled to capacity instead of keeping the
            // energy the entity had.
            if (refill) available = maximum + reserve;
            // In fixed mode, a refill or the first initialization fills the reserve from available
            // energy; otherwise the current aura is kept but clamped to the reserve. Other modes
            // hold no aura. With a reserve of 200, an initialized entity with 50 aura keeps 50.
            double currentAura = fixed
                    ? (refill || initializeReserve
                        ? Math.min(reserve, Math.max(0, available))
                        : Math.min(reserve, beforeAura)) : 0;
            TensuraEnergyAccess.setAura(entity, currentAura);
            // Any energy above the magicule maximum is dropped.
            TensuraEnergyAccess.setMagicule(entity,
                    Math.min(maximum, available - currentAura));
            if (fixed) {
                entity.getPersistentData().putBoolean(RESERVE_INITIALIZED, true);
            } else {
                entity.getPersistentData().remove(RESERVE_INITIALIZED);
            }
        } else {
            aura.removeModifier(ZERO);
            aura.removeModifier(FIXED_AURA);
            // Magicule is filled first, then aura takes the rest up to its own maximum. With 900
            // available and maxima of 600 and 200, the result is 600 and 200, and 100 is lost.
            double maxMagicule = EnergyHelper.getMaxMagicule(entity),
                    maxAura = EnergyHelper.getMaxAura(entity);
            double mp = Math.min(available, maxMagicule);
            TensuraEnergyAccess.setMagicule(entity, mp);
            TensuraEnergyAccess.setAura(entity,
                    Math.min(Math.max(0, available - mp), maxAura));
            entity.getPersistentData().remove(VERSION);
            entity.getPersistentData().remove(RESERVE_INITIALIZED);
        }
        // Cleared on both paths, so each respawn refill applies only once.
        entity.getPersistentData().remove(REFILL);
        // The existence storage is marked dirty only when a current value actually changed.
        if (beforeMagicule != TensuraEnergyAccess.getMagicule(entity)
                || beforeAura != TensuraEnergyAccess.getAura(entity)) {
            TensuraStorages.getExistenceFrom(entity).markDirty();
        }
    }

    public static void afterDeathRespawn(LivingEntity entity) {
        if (active(entity)) {
            entity.getPersistentData().putBoolean(REFILL, true);
        }
    }
    private static double poolLimit(LivingEntity entity, AttributeInstance pool,
                                    Holder<Attribute> limitedAttribute) {
        // The cap comes from the attribute's ranged maximum. The limited-spiritual attribute
        // tightens it only when it is positive.
        double cap = pool.getAttribute().value() instanceof RangedAttribute r
                ? r.getMaxValue() : STORAGE_LIMIT;
        double spiritual = entity.getAttributeValue(limitedAttribute);
        return spiritual > 0 ? Math.min(cap, spiritual) : cap;
    }

    /**
     * Recomputes the attribute value while skipping this class's modifiers, so the ZERO modifier
     * cannot shrink the combined maximum. Base 100 with +20, a base multiplier of 0.5 and a total
     * multiplier of 0.1 gives 120 × 1.5 × 1.1 = 198.
     */
    private static double unadjusted(AttributeInstance attribute) {
        double value = attribute.getBaseValue(), baseMultiplier = 0,
                total = 1;
        for (AttributeModifier modifier : attribute.getModifiers()) {
            if (modifier.is(ZERO) || modifier.is(OLD_AURA)
                    || modifier.is(OLD_MAGICULE)
                    || modifier.is(FIXED_AURA)) continue;
            switch (modifier.operation()) {
                case ADD_VALUE -> value += modifier.amount();
                case ADD_MULTIPLIED_BASE ->
                        baseMultiplier += modifier.amount();
                case ADD_MULTIPLIED_TOTAL ->
                        total *= 1 + modifier.amount();
            }
        }
        return positive(value * (1 + baseMultiplier) * total);
    }

    private static double positive(double value) {
        // Turns NaN and negative values into 0, so bad attribute data cannot make capacities
        // negative.
        return Double.isNaN(value) ? 0 : Math.max(0, value);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    private LaplaceFactorCapacity() {}
}
