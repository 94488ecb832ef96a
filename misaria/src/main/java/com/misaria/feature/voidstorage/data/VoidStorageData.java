/*
 * Keeps each player's void storage in the player's persistent NBT as a root compound holding a
 * list of pages, where each page is a list of entries with a slot, a saved stack and a count. get
 * scans one page for the first entry with the slot and returns EMPTY if none is found. set first
 * drops any entry for that slot and then appends a new one, so a slot holds at most one entry.
 * page creates missing pages only when writing.
 */
package com.misaria.feature.voidstorage.data;

import com.misaria.platform.config.MisariaConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class VoidStorageData {
    public static final int PAGE_SIZE = 54;
    private static final String ROOT = "void_storage";
    private static final String PAGES = "pages";

    /**
     * An entry's count is kept apart from the stack's own size, so a slot can hold more than one
     * stack's worth, up to the configured maximum set by set.
     */
    public static StoredStack get(Player player, int page, int slot) {
        for (Tag raw : page(player, page, false)) {
            CompoundTag entry = (CompoundTag) raw;
            if (entry.getInt("slot") == slot) {
                return new StoredStack(ItemStack.parseOptional(player.registryAccess(),
                        entry.getCompound("stack")), entry.getInt("count"));
            }
        }
        return StoredStack.EMPTY;
    }

    public static void set(Player player, int page, int slot, ItemStack stack, int count) {
        if (slot < 0 || slot >= PAGE_SIZE) throw new IllegalArgumentException("Invalid Void slot");
        ListTag entries = page(player, page, true);
        // Removing first means that writing an empty stack or a count of zero or less clears the
        // slot.
        entries.removeIf(raw -> ((CompoundTag) raw).getInt("slot") == slot);
        if (!stack.isEmpty() && count > 0) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", slot);
            entry.put("stack", stack.save(player.registryAccess()));
            // The count is capped by config: with a maximum of 1000, a count of 1500 is stored as
            // 1000.
            entry.putInt("count", Math.min(MisariaConfig.VALUES.voidStorageMaxStack.get(), count));
            entries.add(entry);
        }
    }

    private static ListTag page(Player player, int page, boolean create) {
        CompoundTag root = player.getPersistentData();
        CompoundTag storage = root.contains(ROOT, Tag.TAG_COMPOUND)
                ? root.getCompound(ROOT) : new CompoundTag();
        ListTag pages = storage.getList(PAGES, Tag.TAG_LIST);
        while (create && pages.size() <= page) pages.add(new ListTag());
        if (create) {
            // The lists are put back into the root because a missing root or pages list comes back
            // as a new, unattached tag.
            storage.put(PAGES, pages);
            root.put(ROOT, storage);
        }
        // A page outside the stored range gives a new empty list, so reads of it find nothing.
        return page >= 0 && page < pages.size() ? pages.getList(page) : new ListTag();
    }

    public record StoredStack(ItemStack stack, int count) {
        public static final StoredStack EMPTY = new StoredStack(ItemStack.EMPTY, 0);
    }

    private VoidStorageData() {}
}
