/*
 * Lists the slots a living entity can be robbed of as single-use Entry views. Each shows a
 * snapshot, takes the live stack only while it still matches exactly, and can put stacks back
 * whole or in part. Synthetic bodies and pet-protected owners yield nothing. Players offer
 * inventory slots plus, with includeArmor, Curios slots; other entities offer their item-handler
 * slots, falling back to equipment slots other than BODY. add drops unstealable or banned
 * snapshots and wraps each entry so that extract runs at most once and rechecks the real-source,
 * pet and ban rules at that moment.
 */
package com.misaria.feature.konosuba;

import com.misaria.feature.mushoku.item.BoundFightingArmorItem;
import com.misaria.platform.compat.CuriosTheftCompat;
import com.misaria.platform.config.PickpocketConfig;
import com.misaria.registry.MisariaTags;
import com.misaria.shared.inventory.SyntheticBodySafety;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public final class ItemTheftAccess {
    /**
     * restoreRemainder returns the part that could not be put back; its default is all or nothing,
     * giving EMPTY when restore succeeds and a full copy otherwise.
     */
    public interface Entry {
        default boolean playerOwned() { return false; }
        UUID ownerId();
        ItemStack display();
        ItemStack extract();
        boolean restore(ItemStack stack);
        default ItemStack restoreRemainder(ItemStack stack) { return restore(stack) ? ItemStack.EMPTY : stack.copy(); }
    }

    public static List<Entry> entries(LivingEntity owner, boolean includeArmor) {
        // Both gates are checked again in the wrapper from add, because extraction happens after
        // listing.
        if (!SyntheticBodySafety.realSource(owner)) return List.of();
        if (com.misaria.feature.konosuba.PetTheftProtection.blocksItems(owner)) return List.of();
        List<Entry> result = new ArrayList<>();
        if (owner instanceof Player player) {
            // Without equipment only the main inventory (slots 9..35) is exposed, hotbar excluded
            int end = includeArmor ? player.getInventory().getContainerSize() : 36, start = includeArmor ? 0 : 9;
            // Math.min keeps the bound inside containers with fewer than 36 slots; slot is a
            // per-iteration copy of i for the anonymous class.
            for (int i = start; i < Math.min(end, player.getInventory().getContainerSize()); i++) {
                int slot = i;
                ItemStack snap = player.getInventory().getItem(slot).copy();
                add(result, owner, new Entry() {
                    @Override public UUID ownerId() { return player.getUUID(); }
                    @Override public ItemStack display() { return snap.copy(); }
                    // ItemStack.matches also compares counts, so a slot whose size changed since
                    // listing yields EMPTY, just like a different item.
                    @Override public ItemStack extract() { ItemStack s = player.getInventory().getItem(slot); if (!matches(snap, s)) return ItemStack.EMPTY; s = player.getInventory().removeItemNoUpdate(slot); player.getInventory().setChanged(); return s; }
                    // Refills only an empty slot and returns false otherwise, so nothing placed in
                    // the meantime is overwritten.
                    @Override public boolean restore(ItemStack s) { if (!player.getInventory().getItem(slot).isEmpty()) return false; player.getInventory().setItem(slot, s.copy()); player.getInventory().setChanged(); return true; }
                });
            }
            if (includeArmor) for (CuriosTheftCompat.Slot slot : CuriosTheftCompat.slots(owner)) {
                ItemStack snap = slot.display().copy();
                add(result, owner, new Entry() {
                    @Override public UUID ownerId() { return owner.getUUID(); }
                    @Override public ItemStack display() { return snap.copy(); }
                    // The Curios list is re-read and searched by index; a vanished index gives
                    // EMPTY, which fails the match.
                    @Override public ItemStack extract() { ItemStack s = CuriosTheftCompat.slots(owner).stream().filter(x -> x.index() == slot.index()).map(CuriosTheftCompat.Slot::display).findFirst().orElse(ItemStack.EMPTY); return matches(snap, s) ? CuriosTheftCompat.extract(owner, slot.index()) : ItemStack.EMPTY; }
                    @Override public boolean restore(ItemStack s) { return CuriosTheftCompat.insert(owner, slot.index(), s); }
                    // Partial restores go through insertRemainder, whose result is what the slot
                    // did not take.
                    @Override public ItemStack restoreRemainder(ItemStack s) { return CuriosTheftCompat.insertRemainder(owner, slot.index(), s); }
                });
            }
            return List.copyOf(result);
        }
        IItemHandler handler = owner.getCapability(Capabilities.ItemHandler.ENTITY, null);
        if (handler != null) for (int i = 0; i < handler.getSlots(); i++) {
            int slot = i; ItemStack snap = handler.getStackInSlot(slot).copy();
            add(result, owner, new Entry() {
                @Override public UUID ownerId() { return owner.getUUID(); }
                @Override public ItemStack display() { return snap.copy(); }
                @Override public ItemStack extract() { ItemStack s = handler.getStackInSlot(slot); return matches(snap, s) ? handler.extractItem(slot, s.getCount(), false) : ItemStack.EMPTY; }
                // A simulated insert runs first, so the real insert happens only when the whole
                // stack fits, and a failed restore leaves the slot untouched.
                @Override public boolean restore(ItemStack s) { return handler.insertItem(slot, s.copy(), true).isEmpty() && handler.insertItem(slot, s.copy(), false).isEmpty(); }
                // Unlike restore, this inserts for real and returns the handler's leftover, so a
                // partial fit is kept.
                @Override public ItemStack restoreRemainder(ItemStack s) { return handler.insertItem(slot, s.copy(), false); }
            });
        }
        // Fall back to equipment slots only when the entity exposes no item handler contents
        if (result.isEmpty() && includeArmor) for (EquipmentSlot slot : EquipmentSlot.values()) if (slot != EquipmentSlot.BODY) {
            ItemStack snap = owner.getItemBySlot(slot).copy();
            add(result, owner, new Entry() {
                @Override public UUID ownerId() { return owner.getUUID(); }
                @Override public ItemStack display() { return snap.copy(); }
                // The live stack is copied before the slot is cleared, and that copy is what the
                // caller receives.
                @Override public ItemStack extract() { ItemStack s = owner.getItemBySlot(slot); if (!matches(snap, s)) return ItemStack.EMPTY; s = s.copy(); owner.setItemSlot(slot, ItemStack.EMPTY); return s; }
                @Override public boolean restore(ItemStack s) { if (!owner.getItemBySlot(slot).isEmpty()) return false; owner.setItemSlot(slot, s.copy()); return true; }
            });
        }
        return List.copyOf(result);
    }

    public static boolean stealable(ItemStack stack) { return stack != null && !stack.isEmpty() && !stack.is(MisariaTags.THEFT_BLACKLIST) && !(stack.getItem() instanceof BoundFightingArmorItem) && !PickpocketConfig.isBanned(stack); }
    /**
     * Item, components and count must all match, and both stacks must still be stealable.
     */
    private static boolean matches(ItemStack a, ItemStack b) { return stealable(a) && stealable(b) && ItemStack.matches(a, b); }
    // Wraps an entry so extraction is single-use and re-checks the owner's protections at that moment
    private static void add(List<Entry> out, LivingEntity owner, Entry candidate) {
        // player selects the player-aware ban overload and becomes the wrapper's playerOwned
        // value.
        boolean player = owner instanceof Player;
        if (stealable(candidate.display()) && !PickpocketConfig.isBanned(candidate.display(), player)) out.add(new Entry() {
            // used is set only after the guard passes. An attempt stopped by protection or a ban
            // can therefore be retried, while any attempt that reached the inner extract, even one
            // returning EMPTY, ends the entry.
            private boolean used;
            @Override public UUID ownerId() { return candidate.ownerId(); }
            @Override public boolean playerOwned() { return player; }
            @Override public ItemStack display() { return candidate.display(); }
            @Override public ItemStack extract() {
                if (used || !SyntheticBodySafety.realSource(owner) || PetTheftProtection.blocksItems(owner) || PickpocketConfig.isBanned(candidate.display(), player)) return ItemStack.EMPTY;
                used = true; return candidate.extract();
            }
            // For a synthetic body restore fails, and restoreRemainder hands the whole stack back
            // to the caller.
            @Override public boolean restore(ItemStack stack) { return SyntheticBodySafety.realSource(owner) && candidate.restore(stack); }
            @Override public ItemStack restoreRemainder(ItemStack stack) { return SyntheticBodySafety.realSource(owner) ? candidate.restoreRemainder(stack) : stack.copy(); }
        });
    }
    private ItemTheftAccess() {
    }
}
