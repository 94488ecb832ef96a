// Stand-in for ManasCore's StorageKey: the id of a storage type and how to make it for a holder.
package io.github.manasmods.manascore.storage.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public final class StorageKey<T extends Storage> {
    private static final Map<ResourceLocation, StorageKey<?>> BY_ID = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    private final Class<T> type;
    private final Function<StorageHolder, T> factory;

    public StorageKey(ResourceLocation id, Class<T> type, Function<StorageHolder, T> factory) {
        this.id = id;
        this.type = type;
        this.factory = factory;
        BY_ID.put(id, this);
    }

    /** The key made with this id, if its class has been loaded. */
    public static StorageKey<?> byId(ResourceLocation id) { return BY_ID.get(id); }

    public ResourceLocation id() { return id; }
    public Class<T> type() { return type; }
    public T create(StorageHolder holder) { return factory.apply(holder); }

    @Override public String toString() { return "StorageKey[" + id + "]"; }
}
