// Stand-in for Tensura's SpatialStorageContainer: the container of a spatial storage, with large stacks.
package io.github.manasmods.tensura.menu.container;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class SpatialStorageContainer extends SimpleContainer {
    private final int maxStackSize;

    public SpatialStorageContainer(int size, int maxStackSize) {
        super(size);
        this.maxStackSize = maxStackSize;
    }

    @Override
    public int getMaxStackSize() { return maxStackSize; }

    /** Every item stacks up to the container's limit, whatever its own limit. */
    @Override
    public int getMaxStackSize(ItemStack stack) { return maxStackSize; }

    /** Reads the slots saved by createTag: each entry holds its slot, its item and its count. */
    public void fromTag(ListTag list, HolderLookup.Provider provider) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot < 0 || slot >= getContainerSize()) continue;
            ItemStack stack = ItemStack.parseOptional(provider, entry.getCompound("Item"));
            if (!stack.isEmpty()) stack.setCount(entry.getInt("Count"));
            setItem(slot, stack);
        }
    }

    public ListTag createTag(HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.putInt("Count", stack.getCount());
            entry.put("Item", stack.copyWithCount(1).save(provider));
            list.add(entry);
        }
        return list;
    }
}
