// Stand-in for Tensura's MagicUtils: magic helpers (chant annulment).
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.world.entity.LivingEntity;

public final class MagicUtils {
    private MagicUtils() {}

    /** Whether the entity casts without chanting: it holds a learned skill named chant_annulment. */
    public static boolean hasChantAnnulment(LivingEntity entity) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (instance.getSkillId() != null && "chant_annulment".equals(instance.getSkillId().getPath())) return true;
        }
        return false;
    }
}
