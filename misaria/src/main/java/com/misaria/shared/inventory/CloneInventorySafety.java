/*
 * Empties every slot of a clone's inventory, then calls updateContainerEquipment. A null clone or
 * a null inventory makes the call do nothing.
 */
package com.misaria.shared.inventory;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.world.item.ItemStack;

public final class CloneInventorySafety {
    private CloneInventorySafety() {
    }

    public static void clearSyntheticInventory(CloneEntity clone) {
        if (clone == null || clone.inventory == null) {
            return;
        }
        for (int index = 0; index < clone.inventory.getContainerSize(); index++) {
            clone.inventory.setItem(index, ItemStack.EMPTY);
        }
        // Runs once after the loop, so it sees the fully emptied container rather than a partly
        // cleared one.
        clone.updateContainerEquipment();
    }
}
