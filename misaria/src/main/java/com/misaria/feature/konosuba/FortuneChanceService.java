/*
 * Rolls luck-adjusted probabilities: adjusted passes a LUK value to KonosubaBalanceMath.chance,
 * and roll compares one draw from the actor's random source with that result, failing outright for
 * a null actor.
 */
package com.misaria.feature.konosuba;

import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** LUK-scaled chance rolls; only Fortune God holders get the luck bonus. */
public final class FortuneChanceService {
    public static double adjusted(LivingEntity actor, double baseChance, double safetyCap) {
        // Luck counts only for a player holding Fortune God while adventurer status is enabled;
        // otherwise it is zero and the base chance is just clamped to [0, cap].
        double luck = actor instanceof Player player
                && SkillUtils.hasSkill(actor, MisariaSkills.FORTUNE_GOD.get())
                && KonosubaConfig.VALUES.adventurer.statusEnabled.get()
                ? KonosubaData.stat(player, KonosubaData.Stat.LUCK)
                : 0.0;
        return KonosubaBalanceMath.chance(baseChance, luck, safetyCap);
    }

    public static boolean roll(LivingEntity actor, double baseChance, double safetyCap) {
        return actor != null && actor.getRandom().nextDouble() < adjusted(actor, baseChance, safetyCap);
    }

    private FortuneChanceService() {
    }
}
