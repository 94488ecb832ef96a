// Stand-in for Tensura's SkillUtils: queries on an entity's learned skills.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import java.util.Optional;
import net.minecraft.world.entity.Entity;

public final class SkillUtils {
    private SkillUtils() {}

    /** The entity's learned instance of the skill (mastery 0 or more). */
    public static Optional<ManasSkillInstance> getLearned(Entity entity, ManasSkill skill) {
        if (!(entity instanceof StorageHolder) || skill == null) return Optional.empty();
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).filter(instance -> instance.getMastery() >= 0);
    }

    public static boolean hasSkill(Entity entity, ManasSkill skill) { return getLearned(entity, skill).isPresent(); }

    public static boolean isSkillToggled(Entity entity, ManasSkill skill) {
        return getLearned(entity, skill).map(ManasSkillInstance::isToggled).orElse(false);
    }

    public static boolean isSkillMastered(Entity entity, ManasSkill skill) {
        return entity instanceof net.minecraft.world.entity.LivingEntity living
                && getLearned(entity, skill).map(instance -> instance.isMastered(living)).orElse(false);
    }
}
