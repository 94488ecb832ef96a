/*
 * A container menu that pages through a player's adaptation counters, 27 per page, filtered by
 * completion and sorted by hit count. Scalar state (page, page count, filter, totals, immunity
 * threshold) travels in six container data slots that the vanilla menu sync sends. The current
 * page's entries travel separately through AdaptationRegistryNetwork.sync and reach the client
 * through acceptClientEntries. open registers the menu in a static map keyed by player UUID,
 * together with a snapshot of percentages. onProgressUpdated uses that snapshot to refresh the
 * menu and play a sound when any percentage rose, and removed drops the entry. Button ids sent
 * from the client change the page or the filter and then call refresh.
 */
package com.misaria.feature.mushoku.adaptation.menu;

import com.misaria.feature.mushoku.adaptation.data.AdaptationData;
import com.misaria.feature.mushoku.adaptation.network.AdaptationRegistryNetwork;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMenus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Paged index of the player's recorded adaptations. */
public final class AdaptationRegistryMenu extends AbstractContainerMenu {
    /**
     * Entries per page; the network decoder also uses it as the largest entry count it reads.
     */
    public static final int ENTRY_COUNT = 27;
    /**
     * Button ids handled by clickMenuButton.
     */
    public static final int PREVIOUS_PAGE = 0;
    public static final int NEXT_PAGE = 1;
    public static final int CYCLE_FILTER = 2;
    /**
     * Slot indices into the synchronized container data; DATA_COUNT must stay one past the highest
     * index.
     */
    private static final int PAGE_DATA = 0;
    private static final int PAGE_COUNT_DATA = 1;
    private static final int FILTER_DATA = 2;
    private static final int TOTAL_DATA = 3;
    private static final int COMPLETE_DATA = 4;
    private static final int IMMUNITY_HITS_DATA = 5;
    private static final int DATA_COUNT = 6;
    /**
     * Maps a player UUID to the menu opened for that player and the percentages last announced to
     * them.
     */
    private static final Map<UUID, OpenRegistry> OPEN = new ConcurrentHashMap<>();

    private final ContainerData data;
    private final Player owner;
    /**
     * Filled only on the client by the sync payload; it stays empty until the first packet
     * arrives.
     */
    private List<Entry> clientEntries = List.of();
    /**
     * page and filter change only on the server; the client reads the copies mirrored into data.
     */
    private int page;
    private int filter;

    /** Client-side menu factory. */
    public AdaptationRegistryMenu(int id, Inventory inventory, RegistryFriendlyByteBuf ignored) {
        // On the client the owner is the local player, and the buffer is never read.
        this(id, inventory, new SimpleContainerData(DATA_COUNT), inventory.player);
    }

    /** Server-side factory retaining the player whose state is indexed. */
    private AdaptationRegistryMenu(int id, Inventory inventory, ContainerData data, Player owner) {
        super(MisariaMenus.ADAPTATION_REGISTRY.get(), id);
        this.data = data; this.owner = owner;
        // Throws if the data holds fewer than DATA_COUNT slots.
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
    }

    /** Opens the Index and immediately synchronizes its first page. */
    public static void open(ServerPlayer player) {
        // A one-element array lets the factory lambda hand back the menu it built; if the factory
        // is never called, nothing is registered or refreshed.
        final AdaptationRegistryMenu[] opened = new AdaptationRegistryMenu[1];
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> {
            AdaptationRegistryMenu menu = new AdaptationRegistryMenu(id, inventory,
                new SimpleContainerData(DATA_COUNT), player);
            opened[0] = menu; return menu;
        }, Component.translatable("menu.misaria.adaptation_registry")));
        if (opened[0] != null) {
            // The percentages snapshot is the baseline that onProgressUpdated compares against.
            OPEN.put(player.getUUID(), new OpenRegistry(opened[0], percentages(player)));
            opened[0].refresh();
        }
    }

    /** Refresh only the menu paired with its owner, then announce improved resistance. */
    public static void onProgressUpdated(ServerPlayer player) {
        OpenRegistry open = OPEN.get(player.getUUID());
        // If the player now has a different menu open, the stale registration is dropped without a
        // refresh.
        if (open == null || player.containerMenu != open.menu()) { OPEN.remove(player.getUUID()); return; }
        Map<String, Integer> current = percentages(player);
        boolean upgraded = current.entrySet().stream().anyMatch(entry ->
            entry.getValue() > open.percentages().getOrDefault(entry.getKey(), -1));
        // The snapshot map is changed in place because the record's field cannot be reassigned.
        open.percentages().clear(); open.percentages().putAll(current);
        open.menu().refresh();
        if (upgraded) player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, .45F, 1.25F);
    }

    @Override public boolean stillValid(Player player) { return player == owner; }
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Only the owner's server-side menu changes state; on the client this returns false.
        if (player != owner || !(player instanceof ServerPlayer)) return false;
        // Previous on page 0, next on the last page, or an unknown id falls through to return
        // false, with no refresh and no sound.
        if (button == PREVIOUS_PAGE && page > 0) page--;
        else if (button == NEXT_PAGE && page + 1 < pageCount()) page++;
        else if (button == CYCLE_FILTER) { filter = (filter + 1) % Filter.values().length; page = 0; }
        else return false;
        refresh();
        player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), .35F, 1F);
        return true;
    }

    public Entry entry(int index) {
        return index >= 0 && index < clientEntries.size() ? clientEntries.get(index) : null;
    }
    public void acceptClientEntries(List<Entry> entries) { this.clientEntries = List.copyOf(entries); }

    public int page() { return data.get(PAGE_DATA); }
    public int pageCountValue() { return Math.max(1, data.get(PAGE_COUNT_DATA)); }
    /**
     * The synced filter index is clamped into the enum range before the lookup.
     */
    public String filterKey() { return Filter.values()[Math.max(0, Math.min(data.get(FILTER_DATA), Filter.values().length - 1))].key; }
    public int totalEntries() { return data.get(TOTAL_DATA); }
    public int completeEntries() { return data.get(COMPLETE_DATA); }
    public int immunityHits() { return data.get(IMMUNITY_HITS_DATA); }

    /** Rebuilds the synchronized container data and page snapshot from the owner's adaptation data. */
    private void refresh() {
        // Does nothing on the client, which has no adaptation data to read.
        if (!(owner instanceof ServerPlayer)) return;
        List<Map.Entry<String, Integer>> visible = filteredEntries();
        // Ceiling division with at least one page: 28 entries gives (28 + 26) / 27 = 2 pages, and
        // 0 entries gives 1.
        int pages = Math.max(1, (visible.size() + ENTRY_COUNT - 1) / ENTRY_COUNT);
        // Clamps the page when a smaller filtered list leaves it past the end; this also keeps
        // start at or below the list size.
        page = Math.max(0, Math.min(page, pages - 1));
        int immunityHits = MisariaConfig.VALUES.adaptationImmunityHits.get();
        int start = page * ENTRY_COUNT;
        List<Entry> pageEntries = new ArrayList<>(Math.min(ENTRY_COUNT, visible.size() - start));
        for (int slot = 0; slot < ENTRY_COUNT && start + slot < visible.size(); slot++) {
            Map.Entry<String, Integer> entry = visible.get(start + slot);
            int hits = entry.getValue();
            // Rounded percent: a reduction of 0.506 becomes 51.
            int percent = Math.round(AdaptationData.reductionForHits(hits) * 100F);
            pageEntries.add(new Entry(entry.getKey(), hits, percent));
        }
        data.set(PAGE_DATA, page); data.set(PAGE_COUNT_DATA, pages);
        data.set(FILTER_DATA, filter);
        // The total and complete counts cover every entry, whatever the filter.
        data.set(TOTAL_DATA, AdaptationData.entries(owner).size());
        int complete = (int) AdaptationData.entries(owner).values().stream()
            .filter(AdaptationData::isComplete).count();
        data.set(COMPLETE_DATA, complete);
        data.set(IMMUNITY_HITS_DATA, immunityHits);
        // The data slots are sent before the page entries packet.
        broadcastChanges();
        AdaptationRegistryNetwork.sync((ServerPlayer) owner, containerId, pageEntries);
    }

    /**
     * Rebuilds the filtered list on each call, using the same ceiling division as refresh.
     */
    private int pageCount() { return Math.max(1, (filteredEntries().size() + ENTRY_COUNT - 1) / ENTRY_COUNT); }

    /** Sorted by hits descending, then by identity. */
    private List<Map.Entry<String, Integer>> filteredEntries() {
        Filter selected = Filter.values()[Math.max(0, Math.min(filter, Filter.values().length - 1))];
        List<Map.Entry<String, Integer>> result = new ArrayList<>();
        AdaptationData.entries(owner).entrySet().stream().filter(entry ->
            switch (selected) {
                case ALL -> true;
                case DEVELOPING -> !AdaptationData.isComplete(entry.getValue());
                case COMPLETE -> AdaptationData.isComplete(entry.getValue());
            }).sorted(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
                .reversed().thenComparing(Map.Entry::getKey)).forEach(result::add);
        return result;
    }

    /**
     * Drops everything up to the first colon, turns '_', '/' and '.' into spaces, and capitalises
     * the letter after each; other letters keep their case. For example "minecraft:fall_damage"
     * gives "Fall Damage".
     */
    public static String readable(String id) {
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        StringBuilder result = new StringBuilder(path.length());
        boolean upper = true;
        for (char character : path.toCharArray()) {
            if (character == '_' || character == '/' || character == '.') { result.append(' '); upper = true; continue; }
            result.append(upper ? Character.toUpperCase(character) : character); upper = false;
        }
        return result.toString();
    }

    /**
     * Uses the same rounding as refresh, so the snapshot and the displayed percentages agree.
     */
    private static Map<String, Integer> percentages(ServerPlayer player) {
        Map<String, Integer> result = new HashMap<>();
        AdaptationData.entries(player).forEach((id, hits) -> result.put(id,
            Math.round(AdaptationData.reductionForHits(hits) * 100F)));
        return result;
    }

    /**
     * The registration is removed by the owner's UUID when the menu closes.
     */
    @Override public void removed(Player player) { OPEN.remove(owner.getUUID()); super.removed(player); }

    private enum Filter { ALL("all"), DEVELOPING("developing"), COMPLETE("complete"); private final String key; Filter(String key) { this.key = key; } }
    private record OpenRegistry(AdaptationRegistryMenu menu, Map<String, Integer> percentages) {}
    /**
     * One row of a page: identity, hit count and rounded mitigation percent.
     */
    public record Entry(String damageIdentity, int hits, int mitigationPercent) {}
}
