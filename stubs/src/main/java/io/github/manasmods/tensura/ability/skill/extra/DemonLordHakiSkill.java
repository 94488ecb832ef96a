// Stand-in for Tensura's DemonLordHakiSkill: a held aura that frightens weaker entities around its user.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class DemonLordHakiSkill extends Skill {
    public static final double RADIUS = 10.0D;

    public DemonLordHakiSkill() { super(SkillType.EXTRA); }

    /**
     * One held tick of haki: once a second the skill's costs are paid and every non-allied living
     * entity within RADIUS whose maximum EP is below the user's gets Fear. False when the costs
     * cannot be paid (the hold ends).
     */
    public static boolean summonDemonLordHaki(ManasSkillInstance instance, LivingEntity entity, int mode, int heldTicks, TensuraSkill skill) {
        if (entity.level().isClientSide || heldTicks % 20 != 0) return true;
        if (skill.isOutOfEnergy(entity, instance, mode, 1.0F)) return false;
        double userEP = EnergyHelper.getMaxEP(entity);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(RADIUS),
                target -> target != entity && target.isAlive() && !entity.isAlliedTo(target))) {
            if (EnergyHelper.getMaxEP(target) < userEP) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 40, 0), entity);
            }
        }
        return true;
    }
}
