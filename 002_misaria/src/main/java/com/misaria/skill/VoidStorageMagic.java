/*
 * Spatial storage magic that only a StorageHolder whose skill storage already contains MAN_GOD can
 * learn, and that enlarges the inherited storage container.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.magic.aspectual.space.SpatialStorageMagic;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Spatial storage that requires Man God, with a configurable page count and stack limit.
 */
public final class VoidStorageMagic extends SpatialStorageMagic {
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensura", "textures/magic/aspectual/spatial_storage.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Requires a StorageHolder with MAN_GOD in its SkillStorage before deferring to the
        // parent's learning rules.
        return entity instanceof StorageHolder holder
                && ((SkillStorage) (Object) holder.manasCore$getStorage(SkillStorage.getKey()))
                        .getSkill((ManasSkill) MisariaSkills.MAN_GOD.get()).isPresent()
                && super.canLearnSkill(instance, entity);
    }

    @Override
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider registries) {
        // Builds a fresh container of max(native size, pages × 54) slots with the configured stack
        // limit. For example, 3 pages give 162 slots, while a larger native container keeps its
        // own size.
        SpatialStorageContainer nativeStorage = super.getSpatialStorage(instance, registries);
        int configuredSlots = MisariaConfig.VALUES.voidStoragePages.get() * 54;
        int slots = Math.max(nativeStorage.getContainerSize(), configuredSlots);
        int stackLimit = MisariaConfig.VALUES.voidStorageMaxStack.get();
        SpatialStorageContainer voidStorage = new SpatialStorageContainer(slots, stackLimit);
        // Copies every native stack into the same slot index, so slots past the native size start
        // empty.
        for (int slot = 0; slot < nativeStorage.getContainerSize(); slot++) {
            voidStorage.setItem(slot, nativeStorage.getItem(slot).copy());
        }
        return voidStorage;
    }
}
