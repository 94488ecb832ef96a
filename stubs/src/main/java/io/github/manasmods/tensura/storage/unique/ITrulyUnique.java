// Stand-in for Tensura's ITrulyUnique: the world's record of which player holds each truly unique skill.
package io.github.manasmods.tensura.storage.unique;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public interface ITrulyUnique {
    boolean hasSkill(ResourceLocation skill);
    UUID getOwner(ResourceLocation skill);
    void addSkill(ResourceLocation skill, UUID owner);
    void removeSkill(ResourceLocation skill);
    void markDirty();
}
