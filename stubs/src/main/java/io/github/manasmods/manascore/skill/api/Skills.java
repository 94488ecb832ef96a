// Stand-in for ManasCore's Skills: the skills an entity has learned, and the ones it is holding.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.skill.impl.TickingSkill;
import java.util.Collection;
import java.util.Optional;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public interface Skills {
    LivingEntity getOwner();
    void markDirty();

    Collection<ManasSkillInstance> getLearnedSkills();
    Optional<ManasSkillInstance> getSkill(ResourceLocation skillId);
    default Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        ResourceLocation id = skill == null ? null : skill.getRegistryName();
        return id == null ? Optional.empty() : getSkill(id);
    }
    default boolean hasSkill(ManasSkill skill) { return getSkill(skill).isPresent(); }

    boolean learnSkill(ManasSkillInstance instance, MutableComponent message);
    default boolean learnSkill(ManasSkillInstance instance) { return learnSkill(instance, null); }
    default boolean learnSkill(ManasSkill skill) { return learnSkill(skill.createDefaultInstance()); }

    void forgetSkill(ResourceLocation skillId, MutableComponent message);
    default void forgetSkill(ResourceLocation skillId) { forgetSkill(skillId, null); }
    default void forgetSkill(ManasSkill skill) { forgetSkill(skill.getRegistryName()); }
    default void forgetSkill(ManasSkillInstance instance) { forgetSkill(instance.getSkillId()); }

    /** Replaces the stored instance of the same skill. */
    void updateSkill(ManasSkillInstance instance, boolean sync);

    Collection<TickingSkill> getHeldSkills();
}
