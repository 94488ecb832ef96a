// Stand-in for Tensura's truly-unique storage: a map skill id -> owning player.
package io.github.manasmods.tensura.storage.unique;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class TrulyUniqueStorage implements ITrulyUnique {
    private final Map<ResourceLocation, UUID> owners = new LinkedHashMap<>();
    private boolean dirty;

    @Override public boolean hasSkill(ResourceLocation skill) { return owners.containsKey(skill); }
    @Override public UUID getOwner(ResourceLocation skill) { return owners.get(skill); }
    @Override public void addSkill(ResourceLocation skill, UUID owner) { owners.put(skill, owner); }
    @Override public void removeSkill(ResourceLocation skill) { owners.remove(skill); }
    @Override public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public Map<ResourceLocation, UUID> getOwners() { return owners; }
}
