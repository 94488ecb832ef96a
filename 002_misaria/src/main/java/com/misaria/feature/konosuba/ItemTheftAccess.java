/*
 * Builds the list of slots a living entity can be robbed of, each wrapped as an Entry that shows a
 * snapshot of the slot, removes the live stack and can put a stack back. Players yield inventory
 * slots and, with equipment, Curios slots. Other entities yield their item-handler slots and, only
 * when those give no stealable entry and equipment is requested, their equipment slots other than
 * BODY. Every raw entry passes through add, which drops unstealable or banned snapshots and
 * rechecks pet protection and bans when the item is taken.
 */
package com.misaria.feature.konosuba;

import com.misaria.feature.mushoku.item.BoundFightingArmorItem;
import com.misaria.platform.compat.CuriosTheftCompat;
import com.misaria.platform.config.PickpocketConfig;
import com.misaria.registry.MisariaTags;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** Item theft access that respects pet protection, bans, and the theft blacklist. */
public final class ItemTheftAccess {
    /**
     * One stealable slot. display hands out a fresh copy of the snapshot taken at listing time,
     * extract returns the removed live stack or EMPTY when the slot has changed, and restore
     * reports whether a stack was put back. playerOwned stays false unless the wrapper from add
     * overrides it.
     */
    public interface Entry {
        UUID ownerId();
        default boolean playerOwned() { return false; }
        ItemStack display();
        ItemStack extract();
        boolean restore(ItemStack stack);
    }

    /**
     * Returns an immutable list, empty when pet protection blocks items. A player returns before
     * the item-handler code, so players never get handler or equipment-slot entries.
     */
    public static List<Entry> entries(LivingEntity owner, boolean includeEquipment) {
        if (PetTheftProtection.blocksItems(owner)) return List.of();
        List<Entry> result = new ArrayList<>();
        if (owner instanceof Player player) {
            // With equipment the scan covers the whole container from slot 0; without it only
            // slots 9 through 35, e.g. a 41-slot container gives 0..40 or 9..35. The Math.min in
            // the loop keeps the bound inside containers smaller than 36.
            int end = includeEquipment ? player.getInventory().getContainerSize() : 36;
            int start = includeEquipment ? 0 : 9;
            for (int i = start; i < Math.min(end, player.getInventory().getContainerSize()); i++) {
                // slot is a per-iteration copy of i for the anonymous class, and the snapshot is
                // copied so later changes to the live stack do not alter what display shows or
                // what extract compares against.
                int slot = i; ItemStack snapshot = player.getInventory().getItem(slot).copy();
                add(result, owner, new Entry() {
                    public UUID ownerId() { return player.getUUID(); }
                    public ItemStack display() { return snapshot.copy(); }
                    public ItemStack extract() {
                        ItemStack current = player.getInventory().getItem(slot);
                        // matches ignores counts, so a stack that grew or shrank since listing is
                        // still taken whole; a different item or components, or a stack no longer
                        // stealable, yields EMPTY.
                        if (!matches(snapshot, current)) return ItemStack.EMPTY;
                        ItemStack removed = player.getInventory().removeItemNoUpdate(slot);
                        player.getInventory().setChanged();
                        return removed;
                    }
                    public boolean restore(ItemStack stack) {
                        // Refills only an empty slot, so a stack that arrived in the meantime is
                        // never overwritten; the caller gets false instead.
                        if (!player.getInventory().getItem(slot).isEmpty()) return false;
                        player.getInventory().setItem(slot, stack.copy()); player.getInventory().setChanged();
                        return true;
                    }
                });
            }
            if (includeEquipment) for (CuriosTheftCompat.Slot slot : CuriosTheftCompat.slots(owner)) {
                ItemStack snapshot = slot.display().copy();
                add(result, owner, new Entry() {
                    public UUID ownerId() { return owner.getUUID(); }
                    public ItemStack display() { return snapshot.copy(); }
                    public ItemStack extract() {
                        // The Curios slot list is fetched again and searched by index; if that
                        // index is gone, the EMPTY fallback fails matches and nothing is
                        // extracted.
                        ItemStack current = CuriosTheftCompat.slots(owner).stream()
                                .filter(candidate -> candidate.index() == slot.index())
                                .map(CuriosTheftCompat.Slot::display).findFirst().orElse(ItemStack.EMPTY);
                        return matches(snapshot, current) ? CuriosTheftCompat.extract(owner, slot.index()) : ItemStack.EMPTY;
                    }
                    public boolean restore(ItemStack stack) {
                        return CuriosTheftCompat.insert(owner, slot.index(), stack);
                    }
                });
            }
            return List.copyOf(result);
        }
        IItemHandler handler = owner.getCapability(Capabilities.ItemHandler.ENTITY, null);
        if (handler != null) for (int i = 0; i < handler.getSlots(); i++) {
            int slot = i; ItemStack snapshot = handler.getStackInSlot(slot).copy();
            add(result, owner, new Entry() {
                public UUID ownerId() { return owner.getUUID(); }
                public ItemStack display() { return snapshot.copy(); }
                public ItemStack extract() {
                    ItemStack current = handler.getStackInSlot(slot);
                    return matches(snapshot, current) ? handler.extractItem(slot, current.getCount(), false) : ItemStack.EMPTY;
                }
                // Counts as restored only when the handler accepted the whole stack; a partial
                // insert leaves the accepted part in the slot and still returns false.
                public boolean restore(ItemStack stack) { return handler.insertItem(slot, stack.copy(), false).isEmpty(); }
            });
        }
        // Equipment is used only when the handler path produced no stealable entry, so any
        // stealable handler item hides all equipment here; BODY is never offered.
        if (result.isEmpty() && includeEquipment) for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.BODY) continue;
            ItemStack snapshot = owner.getItemBySlot(slot).copy();
            add(result, owner, new Entry() {
                public UUID ownerId() { return owner.getUUID(); }
                public ItemStack display() { return snapshot.copy(); }
                public ItemStack extract() {
                    ItemStack current = owner.getItemBySlot(slot); if (!matches(snapshot, current)) return ItemStack.EMPTY;
                    ItemStack removed = current.copy(); owner.setItemSlot(slot, ItemStack.EMPTY); return removed;
                }
                public boolean restore(ItemStack stack) {
                    if (!owner.getItemBySlot(slot).isEmpty()) return false;
                    owner.setItemSlot(slot, stack.copy()); return true;
                }
            });
        }
        return List.copyOf(result);
    }

    /** Whether a stack may be stolen at all: non-empty, not blacklisted, not bound armor, not banned. */
    public static boolean stealable(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && !stack.is(MisariaTags.THEFT_BLACKLIST)
                && !(stack.getItem() instanceof BoundFightingArmorItem)
                && !PickpocketConfig.isBanned(stack);
    }

    /**
     * Both stacks must still be stealable and share item and components; stack sizes are not
     * compared.
     */
    private static boolean matches(ItemStack snapshot, ItemStack current) {
        return stealable(snapshot) && stealable(current)
                && ItemStack.isSameItemSameComponents(snapshot, current);
    }

    /**
     * Keeps only entries whose snapshot is stealable and not banned for this kind of owner. The
     * wrapper reports playerOwned from the owner's type and checks pet protection and the
     * player-aware ban again at extract time, so a change after listing still stops the theft.
     */
    private static void add(List<Entry> result, LivingEntity owner, Entry entry) {
        boolean playerTarget = owner instanceof Player;
        if (stealable(entry.display()) && !PickpocketConfig.isBanned(entry.display(), playerTarget)) {
            result.add(new Entry() {
                public UUID ownerId() { return entry.ownerId(); }
                public boolean playerOwned() { return playerTarget; }
                public ItemStack display() { return entry.display(); }
                public ItemStack extract() {
                    return PetTheftProtection.blocksItems(owner)
                            || PickpocketConfig.isBanned(entry.display(), playerTarget)
                            ? ItemStack.EMPTY : entry.extract();
                }
                public boolean restore(ItemStack stack) { return entry.restore(stack); }
            });
        }
    }

    private ItemTheftAccess() {
    }
}
