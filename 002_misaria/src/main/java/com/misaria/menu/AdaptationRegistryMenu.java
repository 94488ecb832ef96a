/*
 * Shows a player's recorded adaptation entries in a read-only 9x6 chest screen, sorted by hit
 * count, 44 entries to a page with arrow buttons for paging. open creates the menu through the
 * provider and stores it in OPEN, keyed by player, with a snapshot of each entry's rounded
 * percentage. onProgressUpdated compares fresh percentages with that snapshot, redraws the open
 * menu, and plays a sound if any percentage rose. RegistryMenu holds the page index and redraws
 * through populate, and closing it removes the OPEN entry. ReadOnlyContainer drops ordinary slot
 * writes, so only setDisplay changes what is shown.
 */
package com.misaria.menu;

import com.misaria.config.MisariaConfig;
import com.misaria.data.AdaptationData;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/** Read-only chest UI listing adaptation entries by recorded damage identity. */
public final class AdaptationRegistryMenu {
    /**
     * Six rows of nine slots, matching the GENERIC_9x6 menu type and the 6 rows passed to
     * ChestMenu.
     */
    private static final int SLOTS = 54;
    /**
     * Slot 0 holds the header and entries fill slots 1 to 44, so the bottom row (45 to 53) is left
     * for navigation.
     */
    private static final int ENTRIES_PER_PAGE = 44;
    private static final int PREVIOUS_SLOT = 45;
    private static final int PAGE_SLOT = 49;
    private static final int NEXT_SLOT = 53;
    /**
     * The percentages map is the mutable HashMap built by percentages(), so onProgressUpdated can
     * refresh it in place even though record fields are final.
     */
    private record OpenRegistry(RegistryMenu menu, Map<String, Integer> percentages) {}
    /**
     * Holds at most one open registry per player UUID; removed when the menu closes or when it is
     * found stale.
     */
    private static final Map<UUID, OpenRegistry> OPEN = new ConcurrentHashMap<>();

    public static void open(ServerPlayer player) {
        ReadOnlyContainer container = new ReadOnlyContainer(SLOTS);
        // A one-element array lets the lambda hand the menu back, because a lambda may only
        // capture effectively final locals; the factory runs inside openMenu, so opened[0] is set
        // once that call returns.
        RegistryMenu[] opened = new RegistryMenu[1];
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> {
            RegistryMenu menu = new RegistryMenu(id, inventory, container, player);
            opened[0] = menu;
            return menu;
        }, Component.literal("Adaptation Registry")));
        RegistryMenu menu = opened[0];
        // Registers only when the factory actually built a menu; otherwise opened[0] stays null
        // and nothing is tracked.
        if (menu != null) OPEN.put(player.getUUID(), new OpenRegistry(menu, percentages(player)));
    }

    public static void onProgressUpdated(ServerPlayer player) {
        OpenRegistry open = OPEN.get(player.getUUID());
        // If the player is now looking at a different container, the entry is stale, so it is
        // dropped and nothing is redrawn.
        if (open == null || player.containerMenu != open.menu()) { OPEN.remove(player.getUUID()); return; }

        Map<String, Integer> current = percentages(player);
        // An id missing from the snapshot compares against -1, so a newly recorded entry counts as
        // an upgrade; e.g. snapshot {a=40}, current {a=45} or {a=40, b=0} both give true.
        boolean upgraded = current.entrySet().stream()
                .anyMatch(entry -> entry.getValue() > open.percentages().getOrDefault(entry.getKey(), -1));
        // The snapshot is replaced before refreshing so the next update compares against what is
        // now displayed.
        open.percentages().clear();
        open.percentages().putAll(current);
        open.menu().refresh();
        if (upgraded) {
            player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.35F, 1.25F);
        }
    }

    private static void populate(ReadOnlyContainer container, ServerPlayer player, int requestedPage) {
        // Clears every slot first, so entries or arrows left over from a fuller page do not
        // linger.
        for (int slot = 0; slot < SLOTS; slot++) container.setDisplay(slot, ItemStack.EMPTY);
        ItemStack header = new ItemStack(Items.NETHER_STAR);
        header.set(DataComponents.CUSTOM_NAME, Component.literal("Adaptive Evolution Registry").withStyle(ChatFormatting.GOLD));
        header.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Adaptation becomes exponentially harder as resistance rises."),
                Component.literal("Repeated damage identities can eventually reach 100% mitigation.").withStyle(ChatFormatting.GRAY)
        )));
        container.setDisplay(0, header);

        // Highest hit counts first, ties broken by id, so the order stays stable across redraws.
        List<Map.Entry<String, Integer>> entries = AdaptationData.entries(player).entrySet().stream()
                .sorted(Comparator.comparingInt(Map.Entry<String, Integer>::getValue).reversed()
                        .thenComparing(Map.Entry::getKey)).toList();
        // Ceiling division with a floor of one page; e.g. 45 entries give (45 + 43) / 44 = 2
        // pages, and 0 entries still give 1.
        int pages = Math.max(1, (entries.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
        // Clamps the requested page into 0 to pages - 1, so a page past the end shows the last
        // page.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        // An anonymous Consumer carries a mutable slot counter, which a lambda cannot, and
        // forEachOrdered keeps the sorted order; the counter starts at 1 to skip the header.
        entries.stream().skip((long) page * ENTRIES_PER_PAGE).limit(ENTRIES_PER_PAGE).forEachOrdered(new Consumer<>() {
            private int index = 1;
            @Override
            public void accept(Map.Entry<String, Integer> entry) {
                int hits = entry.getValue();
                int immunity = MisariaConfig.VALUES.adaptationImmunityHits.get();
                // Uses the same rounding as percentages(), so the shown value matches the snapshot
                // compared in onProgressUpdated; 100% or more switches the pane to lime.
                int percent = Math.round(AdaptationData.reductionForHits(hits) * 100F);
                ItemStack display = new ItemStack(percent >= 100 ? Items.LIME_STAINED_GLASS_PANE : Items.CYAN_STAINED_GLASS_PANE);
                display.set(DataComponents.CUSTOM_NAME, Component.literal(entry.getKey()).withStyle(ChatFormatting.AQUA));
                // The "+" is appended while hits are below the immunity threshold; e.g. 12 hits
                // with a threshold of 50 reads "12 / 50+", and 50 hits reads "50 / 50".
                display.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("Adaptation: " + percent + "%").withStyle(percent >= 100 ? ChatFormatting.GREEN : ChatFormatting.YELLOW),
                        Component.literal("Recorded hits: " + hits + " / " + immunity + (hits >= immunity ? "" : "+")).withStyle(ChatFormatting.GRAY)
                )));
                container.setDisplay(index++, display);
            }
        });
        // Arrows appear only when a page exists in that direction; the page label is always shown.
        if (page > 0) container.setDisplay(PREVIOUS_SLOT, named(Items.ARROW, "Previous Page", ChatFormatting.YELLOW));
        container.setDisplay(PAGE_SLOT, named(Items.PAPER, "Page " + (page + 1) + " / " + pages, ChatFormatting.GOLD));
        if (page + 1 < pages) container.setDisplay(NEXT_SLOT, named(Items.ARROW, "Next Page", ChatFormatting.YELLOW));
    }

    private static ItemStack named(Item item, String name, ChatFormatting colour) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name).withStyle(colour));
        return stack;
    }

    /**
     * Maps each entry id to its rounded reduction percentage, the snapshot used to detect
     * increases.
     */
    private static Map<String, Integer> percentages(ServerPlayer player) {
        Map<String, Integer> result = new HashMap<>();
        AdaptationData.entries(player).forEach((id, hits) -> result.put(id,
                Math.round(AdaptationData.reductionForHits(hits) * 100F)));
        return result;
    }

    /**
     * Chest menu over the display container that keeps its own page index and turns clicks on the
     * arrow slots into page changes.
     */
    private static final class RegistryMenu extends ChestMenu {
        private final ReadOnlyContainer display;
        private final ServerPlayer owner;
        /**
         * Starts at 0, the first page.
         */
        private int page;

        private RegistryMenu(int id, Inventory inventory, ReadOnlyContainer display, ServerPlayer owner) {
            super(MenuType.GENERIC_9x6, id, inventory, display, 6);
            this.display = display;
            this.owner = owner;
            // Fills the container during construction, so the first sync to the client already has
            // content.
            refresh();
        }

        /**
         * Recomputes the page count so the current page stays valid if entries were removed, then
         * pushes the redrawn slots to the client with broadcastChanges.
         */
        private void refresh() {
            int count = AdaptationData.entries(owner).size();
            int pages = Math.max(1, (count + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
            page = Math.max(0, Math.min(page, pages - 1));
            populate(display, owner, page);
            broadcastChanges();
        }

        /**
         * Clicks outside the 54 chest slots (the player's own inventory, or outside the window) go
         * to the normal handling; every click on a chest slot is swallowed, so display items can
         * never be picked up.
         */
        @Override public void clicked(int slot, int button, ClickType clickType, Player player) {
            if (slot < 0 || slot >= SLOTS) { super.clicked(slot, button, clickType, player); return; }
            if (slot == PREVIOUS_SLOT && page > 0) {
                page--; refresh(); owner.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.35F, 1.0F);
            } else if (slot == NEXT_SLOT && (page + 1) * ENTRIES_PER_PAGE < AdaptationData.entries(owner).size()) {
                page++; refresh(); owner.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.35F, 1.0F);
            }
        }

        /**
         * Shift-clicking moves nothing, in either direction.
         */
        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

        /**
         * Drops this player's OPEN entry so later progress updates no longer redraw a closed menu.
         */
        @Override public void removed(Player player) {
            OPEN.remove(owner.getUUID());
            super.removed(player);
        }
    }

    /** Display-only inventory; ordinary item changes are ignored, only setDisplay writes. */
    private static final class ReadOnlyContainer extends SimpleContainer {
        private ReadOnlyContainer(int size) { super(size); }

        /**
         * Calls super.setItem directly, bypassing the no-op override below; this is the only way
         * slots change.
         */
        private void setDisplay(int slot, ItemStack stack) { super.setItem(slot, stack); }

        /**
         * Removal always yields nothing, so display stacks cannot leave the container.
         */
        @Override public ItemStack removeItem(int slot, int amount) { return ItemStack.EMPTY; }
        @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
        /**
         * Writes from the menu or slots are discarded.
         */
        @Override public void setItem(int slot, ItemStack stack) {}
        @Override public void clearContent() {}
    }

    /**
     * Static entry points only; never instantiated.
     */
    private AdaptationRegistryMenu() {}
}
