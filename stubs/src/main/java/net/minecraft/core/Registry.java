// Stand-in for the game's Registry: a map id -> value handing out Holder.Reference; also the run-time lookup of registries by key.
package net.minecraft.core;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);
    T get(ResourceKey<T> key);
    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(T value);
    T byId(int id);
    int size();
    boolean containsKey(ResourceLocation id);
    boolean containsKey(ResourceKey<T> key);
    Set<ResourceLocation> keySet();
    Set<ResourceKey<T>> registryKeySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();

    /** Tag contents: plain map tag -> member ids, set by a registry or a data loader. */
    boolean isInTag(TagKey<T> tag, ResourceLocation id);
    Stream<TagKey<T>> getTagNames();
    void bindTag(TagKey<T> tag, Collection<ResourceLocation> members);

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key().location() + ": " + key);
        return value;
    }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key().location() + ": " + key));
    }
    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }
    /**
     * Rebuilt on every call by filtering holders() through isInTag, so members come in registry
     * order and an unbound tag gives an empty list; the game returns the holder set bound to the
     * tag.
     */
    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return holders().filter(h -> isInTag(tag, h.key().location())).<Holder<T>>map(h -> h).toList();
    }
    default HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return self.getHolder(key); }
            @Override public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
        };
    }

    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((WritableRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return ((WritableRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }

    /** Run-time lookup of a registry by its key (built-in registries, data-driven ones and those other mods create). */
    static <T> Optional<Registry<T>> lookupRegistry(ResourceKey<? extends Registry<T>> key) {
        // The game's Registry has no such static lookup: built-in registries come from
        // BuiltInRegistries.REGISTRY and data-driven ones from a RegistryAccess, while here every
        // one is found through MappedRegistry.find.
        return MappedRegistry.find(key);
    }

    static <T> Registry<T> lookupRegistryOrThrow(ResourceKey<? extends Registry<T>> key) {
        return lookupRegistry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }
}
