package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Applies Laplace Factor's energy conversion. Holders have their Aura moved into
 * Magicule and gain learning and mastery-gain bonuses. Magic God instead keeps a
 * fixed 10,000 Aura base with reduced Aura regeneration; current Aura above that
 * cap converts 1:1 into Magicule. Losing the factor splits the combined base evenly.
 */
public final class LaplaceFactorHelper {
    /**
     * Both the fixed Magic God maximum-Aura base and the ceiling that current Aura is trimmed back
     * to.
     */
    private static final double MAGIC_GOD_AURA = 10_000.0D;
    /**
     * Persistent-data flag set once the one-time conversion has run. While it is set, losing the
     * factor triggers the even split in maintain.
     */
    private static final String INITIALIZED = "misaria_laplace_factor_v1";
    private static final ResourceLocation ZERO_AURA = id("laplace_factor_zero_aura");
    private static final ResourceLocation MAGIC_GOD_AURA_REGEN = id("magic_god_aura_regeneration");
    private static final ResourceLocation LEARNING = id("laplace_factor_learning");
    private static final ResourceLocation MASTERY = id("laplace_factor_mastery");

    private LaplaceFactorHelper() {}

    public static void initialize(LivingEntity entity) {
        // Client-side entities and entities without a factor skill return here, and in that case
        // maintain is not reached either.
        if (entity.level().isClientSide || !hasFactor(entity)) return;
        boolean laplace = isMagicGod(entity);
        var maxAura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        var maxMagicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maxAura == null || maxMagicule == null) return;
        if (!entity.getPersistentData().getBoolean(INITIALIZED)) {
            if (laplace) {
                // Magic God keeps a fixed Aura base instead of converting it.
                maxAura.setBaseValue(MAGIC_GOD_AURA);
            } else {
                // Base Aura is folded into base Magicule. For example, Aura 300 and Magicule 500
                // become Aura 0 and Magicule 800. A negative Aura base adds nothing.
                maxMagicule.setBaseValue(maxMagicule.getBaseValue() + Math.max(0.0, maxAura.getBaseValue()));
                maxAura.setBaseValue(0.0);
                transferCurrentAura(entity);
            }
            // The flag is set only after conversion, so later calls skip straight to maintain.
            entity.getPersistentData().putBoolean(INITIALIZED, true);
        }
        maintain(entity);
    }

    public static void maintain(LivingEntity entity) {
        if (entity.level().isClientSide) return;
        var maxAura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        var maxMagicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        var auraRegen = entity.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
        if (maxAura == null || maxMagicule == null) return;
        if (!hasFactor(entity)) {
            maxAura.removeModifier(ZERO_AURA);
            if (auraRegen != null) auraRegen.removeModifier(MAGIC_GOD_AURA_REGEN);
            remove(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING);
            remove(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY);
            // Only converted entities are split. For example, Aura 0 plus Magicule 800 becomes 400
            // each, and current energy is then clamped to the new maxima.
            if (entity.getPersistentData().getBoolean(INITIALIZED)) {
                // Split the combined base evenly between Aura and Magicule.
                double combined = Math.max(0.0, maxAura.getBaseValue() + maxMagicule.getBaseValue());
                maxAura.setBaseValue(combined * 0.5);
                maxMagicule.setBaseValue(combined * 0.5);
                entity.getPersistentData().remove(INITIALIZED);
                TensuraEnergyAccess.setAura(entity, Math.min(TensuraEnergyAccess.getAura(entity),
                        EnergyHelper.getMaxAura(entity)));
                TensuraEnergyAccess.setMagicule(entity, Math.min(TensuraEnergyAccess.getMagicule(entity),
                        EnergyHelper.getMaxMagicule(entity)));
            }
            return;
        }
        boolean laplace = isMagicGod(entity);
        apply(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING,
                MisariaConfig.VALUES.laplaceFactorLearningBonus.get());
        apply(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY,
                MisariaConfig.VALUES.laplaceFactorMasteryBonus.get());

        if (laplace) {
            // Current Aura above the cap is moved into Magicule.
            maxAura.removeModifier(ZERO_AURA);
            maxAura.setBaseValue(MAGIC_GOD_AURA);
            // An ADD_MULTIPLIED_TOTAL of -0.75 leaves a quarter of the final Aura regeneration.
            if (auraRegen != null) auraRegen.addOrReplacePermanentModifier(new AttributeModifier(MAGIC_GOD_AURA_REGEN,
                    -0.75D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (TensuraEnergyAccess.getAura(entity) > MAGIC_GOD_AURA) {
                double overflow = TensuraEnergyAccess.getAura(entity) - MAGIC_GOD_AURA;
                TensuraEnergyAccess.setAura(entity, MAGIC_GOD_AURA);
                // For example, Aura 12,000 drops to 10,000 and 2,000 goes to Magicule, capped at
                // max Magicule. Any excess beyond that cap is discarded.
                TensuraEnergyAccess.setMagicule(entity, Math.min(EnergyHelper.getMaxMagicule(entity),
                        TensuraEnergyAccess.getMagicule(entity) + overflow));
            }
            return;
        }

        // Any base Aura that has reappeared since the last call is folded into Magicule again.
        if (maxAura.getBaseValue() > 0.0) {
            maxMagicule.setBaseValue(maxMagicule.getBaseValue() + maxAura.getBaseValue());
            maxAura.setBaseValue(0.0);
        }
        // A multiplier of -1.0 on the total brings maximum Aura to zero, whatever other modifiers
        // add.
        maxAura.addOrReplacePermanentModifier(new AttributeModifier(ZERO_AURA,
                -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        if (auraRegen != null) auraRegen.removeModifier(MAGIC_GOD_AURA_REGEN);
        transferCurrentAura(entity);
    }

    public static double scaleEpGain(LivingEntity entity, double amount) {
        // Holders gain 40% more EP, so 100 becomes 140.
        return hasFactor(entity) ? amount * 1.4 : amount;
    }

    public static boolean hasFactor(LivingEntity entity) {
        // Five qualifying skills. LAPLACE is one of them, so isMagicGod being true implies
        // hasFactor.
        return SkillUtils.hasSkill(entity, (ManasSkill) MisariaSkills.ORIGINATOR.get())
                || SkillUtils.hasSkill(entity, (ManasSkill) MisariaSkills.TECHNIQUE_GOD.get())
                || SkillUtils.hasSkill(entity, (ManasSkill) MisariaSkills.DEMONIC_SOUL.get())
                || SkillUtils.hasSkill(entity, (ManasSkill) MisariaSkills.DEMON_GOD.get())
                || SkillUtils.hasSkill(entity, (ManasSkill) MisariaSkills.LAPLACE.get());
    }

    public static boolean isMagicGod(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, (ManasSkill) MisariaSkills.LAPLACE.get());
    }

    private static void transferCurrentAura(LivingEntity entity) {
        double aura = Math.max(0.0, TensuraEnergyAccess.getAura(entity));
        // The transfer is capped at max Magicule, and Aura is zeroed even when it was negative or
        // the cap was hit.
        if (aura > 0.0) TensuraEnergyAccess.setMagicule(entity, Math.min(EnergyHelper.getMaxMagicule(entity),
                TensuraEnergyAccess.getMagicule(entity) + aura));
        TensuraEnergyAccess.setAura(entity, 0.0);
    }

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("misaria", path); }
    /**
     * The bonus is an ADD_MULTIPLIED_TOTAL modifier, so a bonus of 0.5 multiplies the final value
     * by 1.5. A missing attribute is ignored, and reusing the id replaces the earlier modifier.
     */
    private static void apply(net.minecraft.world.entity.ai.attributes.AttributeInstance attribute,
                              ResourceLocation id, double amount) {
        if (attribute != null) attribute.addOrReplacePermanentModifier(new AttributeModifier(id, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void remove(net.minecraft.world.entity.ai.attributes.AttributeInstance attribute,
                               ResourceLocation id) {
        if (attribute != null) attribute.removeModifier(id);
    }
}
