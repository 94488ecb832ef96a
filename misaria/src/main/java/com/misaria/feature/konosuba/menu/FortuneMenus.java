/*
 * Shows a target's stealable items in a 54-slot chest window and lets the thief take one of them
 * with a plain left or right click. Each open theft window is tracked by thief UUID, so damage or
 * lifecycle events can close it and report the interruption to the owning skill. openItems fills a
 * read-only display from ItemTheftAccess entries and records the menu that openMenu built.
 * FortuneMenu.clicked checks the target again before TheftService moves the item. removed
 * unregisters the window only while the map still points to it.
 */
package com.misaria.feature.konosuba.menu;

import com.misaria.feature.konosuba.ItemTheftAccess;
import com.misaria.feature.konosuba.TheftService;
import com.misaria.feature.konosuba.skill.FortuneGodSkill;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.shared.inventory.SyntheticBodySafety;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class FortuneMenus {
    /**
     * 9 columns by 6 rows, matching GENERIC_9x6; entries past the 54th are never shown or
     * stealable.
     */
    private static final int SLOTS = 54;
    /**
     * One entry per thief UUID, so opening a second theft window replaces the first window's
     * entry.
     */
    private static final ConcurrentHashMap<java.util.UUID, FortuneMenu> OPEN_THEFT =
            new ConcurrentHashMap<>();
    public static void openItems(ServerPlayer thief, LivingEntity target,
                                 FortuneGodSkill owner, int mode) {
        if (!SyntheticBodySafety.canTransfer(thief, target)) return;
        ReadOnlyContainer display = new ReadOnlyContainer(SLOTS);
        // List index equals display slot index, which clicked relies on to map a clicked slot back
        // to its source entry.
        List<ItemTheftAccess.Entry> sourceSlots = ItemTheftAccess.entries(target, true)
                .stream().limit(SLOTS).toList();
        for (int slot = 0; slot < sourceSlots.size(); slot++)
            display.setDisplay(slot, sourceSlots.get(slot).display());
        // One-element holder because the factory lambda cannot assign a local; if openMenu never
        // runs the factory, it stays null and nothing is registered.
        final FortuneMenu[] opened = new FortuneMenu[1];
        thief.openMenu(new SimpleMenuProvider((id, inv, title) -> {
            FortuneMenu menu = new FortuneMenu(id, inv, display, thief, target,
                    sourceSlots, owner, mode);
            opened[0] = menu;
            return menu;
        }, Component.translatable("menu.misaria.pickpocket", target.getDisplayName())));
        if (opened[0] != null) OPEN_THEFT.put(thief.getUUID(), opened[0]);
    }
    public static void openStatus(ServerPlayer player) { FortuneStatusMenu.open(player); }
    /**
     * The entry is removed first, then interruption fires only if that window is still the
     * player's current menu; a stale entry is just dropped.
     */
    public static void cancelForDamage(ServerPlayer player) {
        FortuneMenu menu = OPEN_THEFT.remove(player.getUUID());
        if (menu == null || player.containerMenu != menu) return;
        player.closeContainer();
        menu.owner.onTheftInterrupted(player, menu.mode);
    }
    /**
     * A live theft window is closed and reported, and the method returns; otherwise an open status
     * window is closed without any callback.
     */
    public static void clearForLifecycle(ServerPlayer player) {
        FortuneMenu theft = OPEN_THEFT.remove(player.getUUID());
        if (theft != null && player.containerMenu == theft) {
            player.closeContainer();
            theft.owner.onTheftInterrupted(player, theft.mode);
            return;
        }
        if (player.containerMenu instanceof FortuneStatusMenu) player.closeContainer();
    }
    private static final class FortuneMenu extends ChestMenu {
        private final ServerPlayer thief;
        private final LivingEntity target; private final java.util.UUID targetId;
        private final List<ItemTheftAccess.Entry> sourceSlots;
        private final FortuneGodSkill owner; private final int mode;
        /**
         * Set before any check, so a repeated click in the same window cannot steal twice; only
         * the full-inventory case clears it, letting the thief free space and pick again.
         */
        private boolean committed;
        FortuneMenu(int id, Inventory inventory, ReadOnlyContainer display,
                    ServerPlayer thief, LivingEntity target,
                    List<ItemTheftAccess.Entry> sourceSlots, FortuneGodSkill owner, int mode) {
            super(MenuType.GENERIC_9x6, id, inventory, display, 6);
            this.thief=thief;this.target=target;this.targetId=target.getUUID();
            this.sourceSlots=List.copyOf(sourceSlots);
            this.owner=owner;this.mode=mode;
        }
        @Override public void clicked(int slot, int button, ClickType type, Player player) {
            // On a slot holding an entry, only PICKUP with button 0 or 1 goes on; quick-move,
            // swap, throw and drag clicks do nothing.
            if (slot >= 0 && slot < sourceSlots.size() && (type != ClickType.PICKUP
                    || (button != 0 && button != 1))) return;
            // Display slots past the last entry ignore every click. Negative indexes (outside the
            // window) and the thief's own inventory keep normal chest behaviour.
            if (slot >= sourceSlots.size() && slot < SLOTS) return;
            if (slot < 0 || slot >= sourceSlots.size()) {
                super.clicked(slot, button, type, player);
                return;
            }
            if (committed) return;
            committed = true;
            ItemTheftAccess.Entry targetSlot = sourceSlots.get(slot);
            // ownerId was captured when the window opened; a mismatch with the target's UUID means
            // the entry no longer belongs to this target.
            if (!validTarget() || !targetId.equals(targetSlot.ownerId())) {
                rejectStaleSelection();
                return;
            }
            // A full inventory keeps the window open and does not interrupt the skill.
            if (!TheftService.canReceive(thief, targetSlot.display())) {
                committed = false;
                thief.sendSystemMessage(Component.translatable("message.misaria.theft.inventory_full"));
                return;
            }
            if (!TheftService.transferItem(thief, targetSlot)) {
                rejectStaleSelection();
                return;
            }
            // Runs before closeContainer; closing calls removed, which unregisters the window, so
            // a later cancelForDamage finds no entry and reports no interruption.
            owner.onItemStolen(thief, mode);
            thief.sendSystemMessage(Component.translatable("message.misaria.theft.pickpocket_success"));
            thief.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,0.7f,1.4f);
            thief.closeContainer();
        }
        private boolean validTarget() {
            double range = KonosubaConfig.VALUES.adventurer.stealRange.get();
            // Range is compared squared to avoid a square root: a range of 5 accepts a squared
            // distance up to 25.
            return SyntheticBodySafety.canTransfer(thief, target) && target.getUUID().equals(targetId)
                    && target.isAlive() && !target.isRemoved()
                    && target.level() == thief.level()
                    && thief.distanceToSqr(target) <= range * range
                    && SkillUtils.hasSkill(thief, owner)
                    && !MisariaAllyHelper.isProtected(thief, target);
        }
        private void rejectStaleSelection() {
            thief.sendSystemMessage(Component.translatable("message.misaria.theft.target_changed"));
            thief.closeContainer();
            owner.onTheftInterrupted(thief, mode);
        }
        /**
         * Returning EMPTY makes shift-click move nothing between the thief's inventory and the
         * display.
         */
        @Override public ItemStack quickMoveStack(Player player,int slot) { return ItemStack.EMPTY; }
        @Override public void removed(Player player) {
            // Two-argument remove clears the entry only if it still maps to this instance, so a
            // newer window for the same thief stays registered.
            OPEN_THEFT.remove(thief.getUUID(), this);
            super.removed(player);
        }
    }
    /**
     * Its public mutators are no-ops, so taking from a slot or clearing leaves the shown stacks in
     * place; only setDisplay writes.
     */
    private static final class ReadOnlyContainer extends SimpleContainer {
        ReadOnlyContainer(int size) { super(size); }
        void setDisplay(int slot, ItemStack stack) { super.setItem(slot, stack); }
        @Override public ItemStack removeItem(int slot,int amount) { return ItemStack.EMPTY; }
        @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
        @Override public void setItem(int slot, ItemStack stack) { }
        @Override public void clearContent() { }
    }
    private FortuneMenus() {}
}
