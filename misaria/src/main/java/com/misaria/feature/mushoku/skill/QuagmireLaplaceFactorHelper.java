/*
 * Gives Quagmire and Education God holders their Laplace factor upkeep, with Laplace taking
 * precedence. Setup, upkeep, respawn handling and yielding to Laplace all defer to
 * LaplaceFactorCapacity, so hasFactor is the only rule decided here.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.laplace.LaplaceFactorCapacity;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;

/** Laplace factor upkeep for Quagmire and Education-God holders; Laplace takes precedence. */
public final class QuagmireLaplaceFactorHelper {
  private QuagmireLaplaceFactorHelper() {}

  public static void initialize(LivingEntity entity) { maintain(entity); }

  public static void maintain(LivingEntity entity) { LaplaceFactorCapacity.maintain(entity); }

  public static void afterDeathRespawn(LivingEntity entity) { LaplaceFactorCapacity.afterDeathRespawn(entity); }

  public static boolean hasFactor(LivingEntity entity) {
    return !SkillUtils.hasSkill(entity, MisariaSkills.LAPLACE.get())
        && (SkillUtils.hasSkill(entity, MisariaSkills.QUAGMIRE.get())
        || SkillUtils.hasSkill(entity, MisariaSkills.EDUCATION_GOD.get()));
  }

  /**
   * Yielding runs the shared capacity upkeep, which decides the result itself, rather than
   * removing modifiers directly.
   */
  static void yieldToMagicGod(LivingEntity entity) { LaplaceFactorCapacity.maintain(entity); }
}
