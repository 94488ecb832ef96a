// Stand-in for Tensura's ISpatialStorage: an ability with an item storage kept in its instance's tag.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public interface ISpatialStorage {
    default int getSpatialStorageSize() { return 54; }
    default int getSpatialStorageStackLimit() { return 64; }
    default int getSpatialStorageIdOffset() { return 0; }

    default SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider registries) {
        SpatialStorageContainer container = new SpatialStorageContainer(getSpatialStorageSize(), getSpatialStorageStackLimit());
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), registries);
        return container;
    }

    /** Writes the container back into the instance's tag. */
    default void saveContainer(ManasSkillInstance instance, Player player, SpatialStorageContainer container) {
        instance.getOrCreateTag().put("SpatialStorage", container.createTag(player.registryAccess()));
        instance.markDirty();
    }

    /** Opens the storage menu over this ability's container for the player. */
    default void openSpatialStorage(LivingEntity entity, Player player, ManasSkillInstance instance) {
        SpatialStorageContainer container = getSpatialStorage(instance, player.registryAccess());
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (id, inventory, viewer) -> new io.github.manasmods.tensura.menu.SpatialStorageMenu(id, inventory, container, this, instance),
                instance.getDisplayName()));
    }
}
