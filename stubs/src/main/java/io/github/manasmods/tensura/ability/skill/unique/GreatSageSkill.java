// Stand-in for Tensura's GreatSageSkill: the unique skill whose analysis mode may copy a skill of the looked-at entity.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

public class GreatSageSkill extends Skill {
    private static final UniqueSkillConfig.GreatSage CONFIG = new UniqueSkillConfig.GreatSage();

    public GreatSageSkill() { super(SkillType.UNIQUE); }

    @Override public int getModes(ManasSkillInstance instance) { return 2; }

    @Override public String getModeId(ManasSkillInstance instance, int mode) { return mode == 1 ? "analysis" : "default"; }

    /** Mode 1 (analysis): rolls the copy chance and, on success, copies one skill of the looked-at entity. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (mode != 1 || entity.level().isClientSide) return;
        int roll = entity.getRandom().nextInt(100);
        double chance = instance.isMastered(entity) ? CONFIG.copyChanceMastered : CONFIG.copyChance;
        if (roll >= chance) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 20.0D, false);
        if (target == null) return;
        List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(known -> known.getMastery() >= 0 && SkillAPI.getSkillsFrom(entity).getSkill(known.getSkill()).isEmpty())
                .toList();
        if (candidates.isEmpty()) return;
        ManasSkillInstance copied = candidates.get(entity.getRandom().nextInt(candidates.size())).getSkill().createDefaultInstance();
        if (SkillHelper.learnSkill(entity, copied)) instance.addMasteryPoint(entity);
    }
}
