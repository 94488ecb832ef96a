/*
 * Replaces the first nextInt roll in Great Sage's onPressed. In mode 1, for an entity holding
 * Fortune God, the roll is decided by Great Sage's configured copy chance after
 * FortuneChanceService adjusts it. In all other cases the plain roll is returned. require = 0 lets
 * the game load even if the target call is not found.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.konosuba.FortuneChanceService;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.unique.GreatSageSkill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Lets Fortune God adjust Great Sage's copy chance roll. */
@Mixin(value = GreatSageSkill.class, remap = false)
public abstract class GreatSageFortuneMixin {
    @Shadow @Final private static UniqueSkillConfig.GreatSage CONFIG;

    @Redirect(method = "onPressed(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;II)V",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;nextInt(I)I", ordinal = 0),
              require = 0)
    private int misaria$applyFortuneToAnalysis(
            RandomSource random, int bound, ManasSkillInstance skill,
            LivingEntity player, int key, int mode) {
        // The roll is drawn before the checks, so exactly one nextInt is consumed in every case,
        // as in the original call.
        int roll = random.nextInt(bound);
        if (mode != 1 || bound <= 0
                || !SkillUtils.hasSkill(player, MisariaSkills.FORTUNE_GOD.get())) {
            return roll;
        }
        // The configured chance is a percentage, and the mastered value is used once the skill is
        // mastered. It is divided by 100 before the service adjusts it.
        double percent = skill.isMastered(player) ? CONFIG.copyChanceMastered : CONFIG.copyChance;
        // With bound 100 and an adjusted chance of 0.3, rolls 0 to 29 return 0 and rolls 30 to 99
        // return 99, the two ends of the range.
        double adjusted = FortuneChanceService.adjusted(player, percent / 100D, 0.95D);
        // Map the roll to a guaranteed success or failure by the adjusted chance.
        return roll < adjusted * bound ? 0 : bound - 1;
    }
}
