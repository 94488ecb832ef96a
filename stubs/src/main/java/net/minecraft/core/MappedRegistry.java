// Stand-in for the game's MappedRegistry: the map-backed registry; each one made is findable by its key.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private static final Map<ResourceLocation, Registry<?>> ALL = java.util.Collections.synchronizedMap(new LinkedHashMap<>());

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> tags = new HashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
        // Each registry puts itself in a static table keyed by its id, which the game's
        // MappedRegistry does not; a later registry with the same id replaces the earlier one
        // there.
        ALL.put(key.location(), this);
    }

    /** Every registry made so far, in the order they were made. */
    public static List<Registry<?>> all() {
        synchronized (ALL) { return List.copyOf(ALL.values()); }
    }

    @SuppressWarnings("unchecked")
    static <T> Optional<Registry<T>> find(ResourceKey<? extends Registry<T>> key) {
        BuiltInRegistries.bootstrap();
        return Optional.ofNullable((Registry<T>) ALL.get(key.location()));
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * No frozen state is tracked, so registering later always succeeds here; the game's registry
     * rejects registration once it is frozen.
     */
    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byLocation.containsKey(entryKey.location()) && byLocation.get(entryKey.location()).isBound())
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        Holder.Reference<T> ref = byLocation.computeIfAbsent(entryKey.location(), l -> new Holder.Reference<>(this, entryKey, null));
        ref.bindValue(value);
        byValue.put(value, ref);
        byId.add(value);
        return ref;
    }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(resolve(id));
        return ref == null || !ref.isBound() ? null : ref.value();
    }
    @Override public T get(ResourceKey<T> entryKey) { return entryKey == null ? null : get(entryKey.location()); }
    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }
    @Override public int getId(T value) { return byId.indexOf(value); }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
    @Override public int size() { return byValue.size(); }
    @Override public boolean containsKey(ResourceLocation id) { return get(id) != null; }
    @Override public boolean containsKey(ResourceKey<T> entryKey) { return get(entryKey) != null; }
    @Override public Set<ResourceLocation> keySet() {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        boundRefs().forEach(r -> out.add(r.key().location()));
        return Collections.unmodifiableSet(out);
    }
    @Override public Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> out = new LinkedHashSet<>();
        boundRefs().forEach(r -> out.add(r.key()));
        return Collections.unmodifiableSet(out);
    }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        boundRefs().forEach(r -> out.add(Map.entry(r.key(), r.value())));
        return Collections.unmodifiableSet(out);
    }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byLocation.get(resolve(entryKey.location()))).filter(Holder.Reference::isBound);
    }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(resolve(id))).filter(Holder.Reference::isBound);
    }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }
    @Override public Stream<Holder.Reference<T>> holders() { return boundRefs(); }
    @Override public Iterator<T> iterator() { return boundRefs().map(Holder.Reference::value).toList().iterator(); }

    @Override public boolean isInTag(TagKey<T> tag, ResourceLocation id) {
        Set<ResourceLocation> members = tags.get(tag);
        return members != null && members.contains(id);
    }
    @Override public Stream<TagKey<T>> getTagNames() { return List.copyOf(tags.keySet()).stream(); }
    @Override public void bindTag(TagKey<T> tag, Collection<ResourceLocation> members) {
        tags.put(tag, new LinkedHashSet<>(members));
    }

    private Stream<Holder.Reference<T>> boundRefs() {
        return List.copyOf(byLocation.values()).stream().filter(Holder.Reference::isBound);
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }

    /** NeoForge's registry aliases: an old id that resolves to a current one. */
    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) { aliases.put(from, to); }
    public ResourceLocation resolve(ResourceLocation id) {
        ResourceLocation current = id;
        for (int i = 0; i < 16 && aliases.containsKey(current) && !byLocation.containsKey(current); i++) current = aliases.get(current);
        return current;
    }
}
