/*
 * Keeps a server-wide map from subordinate UUID to owner UUID in the overworld's saved data.
 * observe and removeDead update it from Tensura's existence data, and count reports how many
 * subordinates point at an owner. Store writes the map as a tag that maps UUID string keys to
 * owner UUIDs. Client-side calls and entities without a server do nothing.
 */
package com.misaria.feature.konosuba;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Durable subordinate registry kept in the overworld's saved data, so it survives owner logout. Ownership is
 * captured whenever a living entity is observed (permanent owner first, else temporary owner); dead entities are
 * unassigned.
 */
public final class FaithSubordinateCensus {
    private static final String DATA_NAME = "misaria_faith_subordinates";
    /**
     * New stores start empty; saved ones go through Store.load, which ignores the registry lookup.
     */
    private static final SavedData.Factory<Store> FACTORY = new SavedData.Factory<>(Store::new, (tag, lookupProvider) -> Store.load(tag));

    public static void observe(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide || entity.level().getServer() == null) return;
        if (!entity.isAlive()) {
            removeDead(entity);
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // The permanent owner wins; with neither owner set, null is passed, as removeDead does.
        UUID owner = existence.getPermanentOwner() != null
                ? existence.getPermanentOwner() : existence.getTemporaryOwner();
        store(entity.level().getServer()).assign(entity.getUUID(), owner);
    }

    public static void removeDead(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide || entity.level().getServer() == null) return;
        store(entity.level().getServer()).assign(entity.getUUID(), null);
    }

    public static int count(ServerPlayer owner) {
        // A null owner or a missing server gives 0.
        return owner == null || owner.getServer() == null ? 0 : store(owner.getServer()).count(owner.getUUID());
    }

    public static double effectiveCount(int observed, int fullContributionSize,
                                        int reducedContributionSize, double reducedMultiplier) {
        return FaithRegenerationMath.effectiveSubordinates(observed,
                fullContributionSize, reducedContributionSize, reducedMultiplier);
    }

    private static Store store(MinecraftServer server) {
        // Always uses the overworld's storage, so entities in every dimension share one registry,
        // created or loaded on first use.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static final class Store extends SavedData {
        private static final String ENTRIES = "Entries";
        /**
         * Holds the actual mapping; every read and write of the store goes through it.
         */
        private final SubordinateOwnershipIndex owners = new SubordinateOwnershipIndex();

        private void assign(UUID subordinate, UUID owner) {
            // Marks the data for saving only when the index's assign returns true.
            if (owners.assign(subordinate, owner)) {
                setDirty();
            }
        }

        private int count(UUID owner) {
            return owners.count(owner);
        }

        @Override
        public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
            CompoundTag entries = new CompoundTag();
            // Each key is a subordinate UUID string, and each value is its owner, stored with
            // putUUID.
            owners.forEach((subordinate, owner) -> entries.putUUID(subordinate.toString(), owner));
            root.put(ENTRIES, entries);
            return root;
        }

        private static Store load(CompoundTag root) {
            Store store = new Store();
            CompoundTag entries = root.getCompound(ENTRIES);
            // Keys that are not UUIDs throw and are skipped, as are entries whose value is not a
            // UUID tag.
            for (String key : entries.getAllKeys()) {
                try {
                    UUID subordinate = UUID.fromString(key);
                    if (entries.hasUUID(key)) {
                        store.assign(subordinate, entries.getUUID(key));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            return store;
        }
    }

    private FaithSubordinateCensus() {
    }
}
