/*
 * Keeps stolen items that could not be placed anywhere in a list in the player's persistent
 * Misaria data, and retries delivering them every 20 ticks. A shared UUID set marks players and
 * theft sources as busy. TheftService locks thief and source through begin and releases them with
 * end, and flush takes the same player lock, so a theft and a delivery for one player do not
 * overlap.
 */
package com.misaria.feature.konosuba;

import com.misaria.shared.inventory.SyntheticBodySafety;
import com.misaria.shared.persistence.MisariaPlayerData;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "misaria")
public final class TheftRecovery {
    private static final String KEY = "pending_theft_items";
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    static boolean begin(Player player) { return ACTIVE.add(player.getUUID()); }
    static void end(Player player) { ACTIVE.remove(player.getUUID()); }

    /**
     * Locks the player and the source together or not at all: if the source is already busy, the
     * player lock is released again. A null source, or a source equal to the player's own UUID,
     * fails.
     */
    static boolean begin(Player player, UUID source) {
        if (source == null || !begin(player)) return false;
        if (ACTIVE.add(source)) return true;
        end(player);
        return false;
    }
    static void end(Player player, UUID source) { end(player); ACTIVE.remove(source); }
    /**
     * Type 10 reads the list as compound tags; any pending entry means the player is still owed
     * items.
     */
    public static boolean pending(Player player) { return !MisariaPlayerData.get(player).getList(KEY, 10).isEmpty(); }

    static void retain(Player player, ItemStack remainder) {
        if (remainder.isEmpty()) return;
        CompoundTag root = MisariaPlayerData.get(player);
        ListTag pending = root.getList(KEY, 10);
        // Stacks are stored in chunks of the max stack size clamped to 1..64, so 100 items of a
        // kind that stacks to 16 become six tags of 16 and one of 4.
        int remaining = remainder.getCount(), limit = Math.max(1, Math.min(64, remainder.getMaxStackSize()));
        // Store oversized remainders as several stacks of at most the item's stack size
        while (remaining > 0) {
            int split = Math.min(limit, remaining);
            pending.add(remainder.copyWithCount(split).save(player.registryAccess()));
            remaining -= split;
        }
        root.put(KEY, pending);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) flush(player);
    }

    public static void flush(Player player) {
        if (!SyntheticBodySafety.realSource(player) || !pending(player) || !begin(player)) return;
        try {
            CompoundTag root = MisariaPlayerData.get(player);
            ListTag pending = root.getList(KEY, 10), remaining = new ListTag();
            // The key is cleared before delivery and only what failed is written back, so no
            // stored stack is handed out twice.
            root.remove(KEY);
            for (Tag raw : pending) {
                ItemStack stack = ItemStack.parseOptional(player.registryAccess(), (CompoundTag) raw);
                // Entries that parse to empty are kept unchanged instead of being discarded.
                if (stack.isEmpty()) { remaining.add(raw.copy()); continue; }
                player.getInventory().add(stack);
                if (!stack.isEmpty()) remaining.add(stack.save(player.registryAccess()));
            }
            if (!remaining.isEmpty()) root.put(KEY, remaining);
            player.getInventory().setChanged();
        } finally { end(player); }
    }
    private TheftRecovery() {
    }
}
