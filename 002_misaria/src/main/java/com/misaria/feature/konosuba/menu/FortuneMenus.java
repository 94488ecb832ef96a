/*
 * Opens a read-only 9x6 chest view of a target's stealable items for a thief player, and turns one
 * click on a listed entry into one transfer, after which the window closes. openItems snapshots up
 * to 54 entries, builds the menu inside the provider callback and records it in OPEN_THEFT under
 * the thief's UUID. cancelForDamage and clearForLifecycle use that record to close the window and
 * report the interruption to the owning skill. The menu drops its own record when it is removed,
 * but only while the record still points at it.
 */
package com.misaria.feature.konosuba.menu;

import com.misaria.feature.konosuba.ItemTheftAccess;
import com.misaria.feature.konosuba.TheftService;
import com.misaria.feature.konosuba.skill.FortuneGodSkill;
import com.misaria.platform.config.KonosubaConfig;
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
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

public final class FortuneMenus {
    /**
     * Matches the 54 slots of the six-row generic chest that FortuneMenu uses, so entries past the
     * 54th are cut off and never shown.
     */
    private static final int SLOTS = 54;
    /**
     * Holds at most one theft window per thief UUID, and a later openItems call for the same thief
     * overwrites the earlier entry.
     */
    private static final ConcurrentHashMap<UUID, FortuneMenu> OPEN_THEFT = new ConcurrentHashMap<>();

    public static void openItems(ServerPlayer thief, LivingEntity target,
                                 FortuneGodSkill owner, int mode) {
        ReadOnlyContainer display = new ReadOnlyContainer(SLOTS);
        // Grid slot i shows entry i of this snapshot, and clicked depends on that same index order
        // to find what was picked.
        List<ItemTheftAccess.Entry> sourceSlots = ItemTheftAccess.entries(target, true)
                .stream().limit(SLOTS).toList();
        for (int slot = 0; slot < sourceSlots.size(); slot++) {
            display.setDisplay(slot, sourceSlots.get(slot).display());
        }
        // A one-element array lets the lambda pass the created menu back out, because a lambda may
        // only capture effectively final locals.
        FortuneMenu[] opened = new FortuneMenu[1];
        thief.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> {
            FortuneMenu menu = new FortuneMenu(id, inventory, display, thief, target,
                    sourceSlots, owner, mode);
            opened[0] = menu;
            return menu;
        }, Component.translatable("menu.misaria.pickpocket", target.getDisplayName())));
        // opened[0] stays null if openMenu never ran the factory, and then nothing is tracked.
        if (opened[0] != null) OPEN_THEFT.put(thief.getUUID(), opened[0]);
    }

    public static void openStatus(ServerPlayer player) { FortuneStatusMenu.open(player); }

    public static void cancelForDamage(ServerPlayer player) {
        FortuneMenu menu = OPEN_THEFT.remove(player.getUUID());
        // A record whose menu is no longer the player's open container is only dropped, with no
        // close and no interruption callback.
        if (menu == null || player.containerMenu != menu) return;
        player.closeContainer();
        menu.owner.onTheftInterrupted(player, menu.mode);
    }

    public static void clearForLifecycle(ServerPlayer player) {
        FortuneMenu theft = OPEN_THEFT.remove(player.getUUID());
        if (theft != null && player.containerMenu == theft) {
            player.closeContainer();
            theft.owner.onTheftInterrupted(player, theft.mode);
            return;
        }
        // Unlike cancelForDamage, this also closes a status menu when no theft window was found.
        if (player.containerMenu instanceof FortuneStatusMenu) player.closeContainer();
    }

    private FortuneMenus() {}

    /**
     * The overrides of removeItem, removeItemNoUpdate, setItem and clearContent either return
     * EMPTY or do nothing, so only setDisplay can fill slots and no click can pull a stack out of
     * the grid.
     */
    private static final class ReadOnlyContainer extends SimpleContainer {
        ReadOnlyContainer(int size) { super(size); }
        void setDisplay(int slot, net.minecraft.world.item.ItemStack stack) { super.setItem(slot, stack); }
        @Override public net.minecraft.world.item.ItemStack removeItem(int slot, int amount) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        @Override public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {}
        @Override public void clearContent() {}
    }

    private static final class FortuneMenu extends ChestMenu {
        private final ServerPlayer thief;
        private final LivingEntity target;
        private final UUID targetId;
        private final List<ItemTheftAccess.Entry> sourceSlots;
        private final FortuneGodSkill owner;
        private final int mode;
        /**
         * Set by the first click on an entry, so further clicks in the same window are ignored. It
         * is reset only when the thief's inventory has no room.
         */
        private boolean committed;

        FortuneMenu(int id, Inventory inventory, ReadOnlyContainer display,
                    ServerPlayer thief, LivingEntity target,
                    List<ItemTheftAccess.Entry> sourceSlots,
                    FortuneGodSkill owner, int mode) {
            super(MenuType.GENERIC_9x6, id, inventory, display, 6);
            this.thief = thief;
            this.target = target;
            this.targetId = target.getUUID();
            this.sourceSlots = List.copyOf(sourceSlots);
            this.owner = owner;
            this.mode = mode;
        }

        @Override
        public void clicked(int slot, int button, net.minecraft.world.inventory.ClickType type,
                            net.minecraft.world.entity.player.Player player) {
            // Empty grid cells ignore clicks. Other clicks outside the listed entries fall back to
            // default handling. This covers the thief's own inventory and clicks outside the window.
            if (slot >= sourceSlots.size() && slot < SLOTS) return;
            // With 3 entries, slots 0 to 2 are steal attempts, the earlier check swallows slots 3
            // to 53, and slot 54 and above or a negative slot go to ChestMenu's normal handling.
            if (slot < 0 || slot >= sourceSlots.size()) {
                super.clicked(slot, button, type, player);
                return;
            }
            if (committed) return;
            committed = true;
            ItemTheftAccess.Entry targetSlot = sourceSlots.get(slot);
            // The entry's owner must still be the target captured when the window opened, and the
            // target must still pass every check in validTarget.
            if (!validTarget() || !targetId.equals(targetSlot.ownerId())) {
                rejectStaleSelection();
                return;
            }
            if (!TheftService.canReceive(thief, targetSlot.display())) {
                // A full inventory leaves the window open and re-armed, so the thief can make room
                // and pick again.
                committed = false;
                thief.sendSystemMessage(Component.translatable("message.misaria.theft.inventory_full"));
                return;
            }
            // A failed transfer is handled the same way as a changed target: the window closes and
            // the skill is told.
            if (!TheftService.transferItem(thief, targetSlot)) {
                rejectStaleSelection();
                return;
            }
            owner.onItemStolen(thief, mode);
            thief.sendSystemMessage(Component.translatable("message.misaria.theft.pickpocket_success"));
            thief.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7f, 1.4f);
            // Closing calls removed, which clears this menu's OPEN_THEFT record.
            thief.closeContainer();
        }

        private boolean validTarget() {
            double range = KonosubaConfig.VALUES.adventurer.stealRange.get();
            // The range is squared to match distanceToSqr, so a range of 5 allows a squared
            // distance of up to 25.
            return target.getUUID().equals(targetId) && target.isAlive() && !target.isRemoved()
                    && target.level() == thief.level() && thief.distanceToSqr(target) <= range * range
                    && SkillUtils.hasSkill(thief, owner)
                    && !MisariaAllyHelper.isProtected(thief, target);
        }

        private void rejectStaleSelection() {
            thief.sendSystemMessage(Component.translatable("message.misaria.theft.target_changed"));
            thief.closeContainer();
            owner.onTheftInterrupted(thief, mode);
        }

        /**
         * Shift-click never moves a stack in either direction.
         */
        @Override public net.minecraft.world.item.ItemStack quickMoveStack(
                net.minecraft.world.entity.player.Player player, int slot) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }

        @Override public void removed(net.minecraft.world.entity.player.Player player) {
            // The two-argument remove deletes the entry only if it maps to this menu, so closing
            // an older menu keeps a newer menu's record.
            OPEN_THEFT.remove(thief.getUUID(), this);
            super.removed(player);
        }
    }
}
