package com.misaria.feature.voidstorage.skill;

import com.misaria.platform.config.MisariaConfig;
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
 * Man God's addon space. Builds on Tensura's spatial storage, expands its capacity
 * and stack limit from config, and is learnable only while Man God is held.
 */
public final class VoidStorageMagic extends SpatialStorageMagic {

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/magic/aspectual/spatial_storage.png"
        );
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance skill, LivingEntity entity) {
        // Learnable only by a storage holder that already has MAN_GOD, and only if the parent's
        // own conditions pass.
        return entity instanceof StorageHolder holder
            && ((SkillStorage) (Object) holder.manasCore$getStorage(SkillStorage.getKey()))
                .getSkill((ManasSkill) MisariaSkills.MAN_GOD.get()).isPresent()
            && super.canLearnSkill(skill, entity);
    }

    @Override
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance skill, HolderLookup.Provider registries) {
        SpatialStorageContainer source = super.getSpatialStorage(skill, registries);
        // 54 slots per configured page. Example: 3 pages give 162 slots.
        int requestedSlots = MisariaConfig.VALUES.voidStoragePages.get() * 54;
        // Never smaller than the parent container, so every existing slot fits.
        int capacity = Math.max(source.getContainerSize(), requestedSlots);
        int maxStack = MisariaConfig.VALUES.voidStorageMaxStack.get();
        SpatialStorageContainer routed = new SpatialStorageContainer(capacity, maxStack);
        // Read from the saved list itself: the parent's container caps slots and stack sizes at its
        // own smaller limits, which would drop what the larger storage held.
        routed.fromTag(skill.getOrCreateTag().getList("SpatialStorage", 10), registries);
        return routed;
    }
}
