// Stand-in for ManasCore's SkillAPI: the skill registry and an entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public final class SkillAPI {
    private SkillAPI() {}

    public static Registry<ManasSkill> getSkillRegistry() { return SkillRegistry.SKILLS; }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() { return SkillRegistry.KEY; }

    public static SkillStorage getSkillsFrom(Entity entity) {
        return ((StorageHolder) entity).manasCore$getStorage(SkillStorage.getKey());
    }
}
