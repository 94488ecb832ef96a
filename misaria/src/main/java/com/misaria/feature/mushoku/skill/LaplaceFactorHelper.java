/*
 * Keeps the growth bonuses for Laplace factor holders and the Laplace aura reserve, on the server.
 * Each pass first runs LaplaceFactorCapacity upkeep, which owns the energy capacity rules. It then
 * adds or removes the learning and mastery bonuses depending on whether any factor skill is held.
 * Laplace holders also get max aura pinned to the configured reserve, an aura regeneration
 * multiplier and current aura clamped to the new maximum. Whether aura is redirected, and how
 * gains are converted, defers to LaplaceFactorCapacity and LaplaceEnergyMath.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.laplace.LaplaceEnergyMath;
import com.misaria.feature.laplace.LaplaceFactorCapacity;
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

/**
 * Maintains the Laplace factor growth bonuses shared by Originator, Technique-God, Demonic-Soul,
 * Demon-God and Laplace, and, for Laplace ("magic-god") holders, the fixed aura reserve and the
 * aura regeneration multiplier.
 */
public final class LaplaceFactorHelper {
  private static final double EPSILON = 1.0E-6D;
  private static final ResourceLocation MAGIC_GOD_AURA_CORRECTION = id("magic_god_fixed_aura");
  private static final ResourceLocation MAGIC_GOD_AURA_REGEN = id("magic_god_aura_regeneration");
  private static final ResourceLocation LEARNING = id("laplace_factor_learning");
  private static final ResourceLocation MASTERY = id("laplace_factor_mastery");

  private LaplaceFactorHelper() {}

  public static void initialize(LivingEntity entity) {
    maintain(entity);
  }

  public static void maintain(LivingEntity entity) {
    if (entity.level().isClientSide) {
      return;
    }
    // Capacity upkeep runs before the reserve correction reads the aura modifiers, and it runs
    // even when max aura is missing.
    LaplaceFactorCapacity.maintain(entity);
    AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
    AttributeInstance regen = entity.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
    if (aura == null) {
      return;
    }

    // Bonuses use fixed ids, so repeated passes replace them rather than stack them.
    if (hasFactor(entity)) {
      apply(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING,
          MisariaConfig.VALUES.laplaceFactorLearningBonus.get());
      apply(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY,
          MisariaConfig.VALUES.laplaceFactorMasteryBonus.get());
    } else {
      remove(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING);
      remove(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY);
    }

    if (isMagicGod(entity)) {
      applyAbsoluteCorrection(aura, MAGIC_GOD_AURA_CORRECTION, MisariaConfig.VALUES.magicGodAuraReserve.get());
      // The config value is the whole multiplier, so one is subtracted; 2.0 becomes +1.0 and
      // doubles regeneration. A missing regeneration attribute is skipped.
      apply(regen, MAGIC_GOD_AURA_REGEN, MisariaConfig.VALUES.magicGodAuraRegenMultiplier.get() - 1.0D);
      // Current aura is cut back when the reserve lowers the maximum.
      TensuraEnergyAccess.setAura(entity, Math.min(TensuraEnergyAccess.getAura(entity), EnergyHelper.getMaxAura(entity)));
    } else {
      aura.removeModifier(MAGIC_GOD_AURA_CORRECTION);
      remove(regen, MAGIC_GOD_AURA_REGEN);
    }
  }

  public static double scaleEpGain(LivingEntity entity, double amount) {
    // Redirecting holders have the gain converted with the configured multiplier; others keep the
    // raw amount.
    return redirectsAura(entity)
        ? redirectedMagiculeGain(amount, MisariaConfig.VALUES.laplaceFactorGainMultiplier.get())
        : amount;
  }

  public static double redirectedMagiculeGain(double nativeHalf, double multiplier) {
    return LaplaceEnergyMath.redirectedMagiculeGain(nativeHalf, multiplier);
  }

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

  public static boolean redirectsAura(LivingEntity entity) {
    // Redirection is decided entirely by the capacity rules, not by the skill list here.
    return LaplaceFactorCapacity.active(entity);
  }

  private static ResourceLocation id(String path) {
    return ResourceLocation.fromNamespaceAndPath("misaria", path);
  }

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
   * Solves c = target / scale − base − other adds, so that (base + adds + c) × scale equals
   * target. For example, base 0, no other modifiers and a target of 500 give c = 500.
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
    // With a zero or non-finite scale the target can't be reached, so the current modifier is left
    // unchanged.
    if (!Double.isFinite(scale) || Math.abs(scale) < EPSILON) {
      return;
    }
    double correction = target / scale - attribute.getBaseValue() - addValue;
    AttributeModifier current = attribute.getModifier(id);
    // The modifier is only replaced when its amount or operation has actually changed.
    if (current == null
        || Math.abs(current.amount() - correction) > EPSILON
        || current.operation() != AttributeModifier.Operation.ADD_VALUE) {
      attribute.addOrReplacePermanentModifier(new AttributeModifier(id, correction,
          AttributeModifier.Operation.ADD_VALUE));
    }
  }
}
