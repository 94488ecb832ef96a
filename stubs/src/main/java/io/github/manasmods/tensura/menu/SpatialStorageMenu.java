// Stand-in for Tensura's SpatialStorageMenu: the open storage of a spatial-storage ability; closing it writes the container back to the ability.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SpatialStorageMenu extends AbstractContainerMenu {
    private final SpatialStorageContainer container;
    private final ISpatialStorage storage;
    private final ManasSkillInstance instance;

    public SpatialStorageMenu(int containerId, Inventory inventory, SpatialStorageContainer container, ISpatialStorage storage, ManasSkillInstance instance) {
        // No menu type is given here either, so getType throws in this stub, unlike a menu the
        // game opens for a client, which needs a registered type.
        super(null, containerId);
        this.container = container;
        this.storage = storage;
        this.instance = instance;
        for (int slot = 0; slot < container.getContainerSize(); slot++) addSlot(new Slot(container, slot, 0, 0));
        container.startOpen(inventory.player);
    }

    public SpatialStorageContainer getContainer() { return container; }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public void removed(Player player) {
        super.removed(player);
        storage.saveContainer(instance, player, container);
    }
}
