// Stand-in for ManasCore's StorageHolder: an object (every entity) that keeps its storages by key.
package io.github.manasmods.manascore.storage.api;

import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface StorageHolder {
    /** The holder's storage map; Entity returns its own map. */
    Map<StorageKey<?>, Storage> manasCore$getStorages();

    @SuppressWarnings("unchecked")
    default <T extends Storage> T manasCore$getStorage(StorageKey<T> key) {
        return (T) manasCore$getStorages().computeIfAbsent(key, k -> k.create(this));
    }

    default <T extends Storage> void manasCore$attachStorage(StorageKey<T> key, T storage) {
        manasCore$getStorages().put(key, storage);
    }

    /** Every storage of the holder, each under its key's id. */
    default CompoundTag manasCore$saveStorages() {
        CompoundTag all = new CompoundTag();
        manasCore$getStorages().forEach((key, storage) -> {
            CompoundTag data = new CompoundTag();
            storage.save(data);
            all.put(key.id().toString(), data);
        });
        return all;
    }

    /** Loads what manasCore$saveStorages wrote (for keys whose class is loaded). */
    default void manasCore$loadStorages(CompoundTag all) {
        for (String id : all.getAllKeys()) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            StorageKey<?> key = location == null ? null : StorageKey.byId(location);
            if (key != null) manasCore$getStorage(key).load(all.getCompound(id));
        }
    }
}
