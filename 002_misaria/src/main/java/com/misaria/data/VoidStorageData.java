/*
 * Stores paged item slots per player in the player's persistent NBT: a root compound holds a list
 * of pages, and each page is a list of entries with a slot, a saved stack and a count. get scans
 * one page for the matching slot, and set replaces a slot's entry. Reads go through page without
 * creating anything. Writes grow the page list and attach it to the player data first.
 */
package com.misaria.data;

import com.misaria.config.MisariaConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class VoidStorageData {
    public static final int PAGE_SIZE = 54;
    private static final String ROOT = "void_storage";
    private static final String PAGES = "pages";

    public static StoredStack get(Player player, int page, int slot) {
        ListTag data = page(player, page, false);
        for (Tag item : data) {
            CompoundTag tag = (CompoundTag) item;
            if (tag.getInt("slot") == slot) {
                return new StoredStack(ItemStack.parseOptional(player.registryAccess(), tag.getCompound("stack")), tag.getInt("count"));
            }
        }
        return StoredStack.EMPTY;
    }

    public static void set(Player player, int page, int slot, ItemStack stack, int count) {
        if (slot < 0 || slot >= PAGE_SIZE) {
            throw new IllegalArgumentException("Invalid Void slot");
        }
        ListTag data = page(player, page, true);
        // Dropping any existing entry before adding keeps at most one entry per slot. An empty
        // stack or a count of zero or less just clears the slot.
        data.removeIf(item -> ((CompoundTag) item).getInt("slot") == slot);
        if (!stack.isEmpty() && count > 0) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("slot", slot);
            tag.put("stack", stack.save(player.registryAccess()));
            // The count is capped by config. If the maximum were 1000, a count of 1500 would be
            // saved as 1000.
            tag.putInt("count", Math.min(MisariaConfig.VALUES.voidStorageMaxStack.get(), count));
            data.add(tag);
        }
    }

    private static ListTag page(Player player, int page, boolean create) {
        CompoundTag root = player.getPersistentData();
        CompoundTag container = root.contains(ROOT, Tag.TAG_COMPOUND) ? root.getCompound(ROOT) : new CompoundTag();
        ListTag pages = container.getList(PAGES, Tag.TAG_LIST);
        // When writing to page 3 with only one page stored, empty pages 1 to 3 are appended so the
        // index exists.
        while (create && pages.size() <= page) {
            pages.add(new ListTag());
        }
        // The container and list may be fresh objects when nothing was stored yet, so they are put
        // back, or writes to the returned page would be lost.
        if (create) {
            container.put(PAGES, pages);
            root.put(ROOT, container);
        }
        // Out-of-range pages give a detached empty list, so a read never changes the stored data.
        return page >= 0 && page < pages.size() ? pages.getList(page) : new ListTag();
    }

    public record StoredStack(ItemStack stack, int count) {
        public static final StoredStack EMPTY = new StoredStack(ItemStack.EMPTY, 0);
    }

    private VoidStorageData() {
    }
}
