// Stand-in for NeoForge's DeferredHolder: a named registry entry that resolves to its value once the registry holds it.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    @SuppressWarnings("unchecked")
    protected final void bind(boolean throwOnMissing) {
        if (holder != null) return;
        Registry<R> registry = Registry.lookupRegistry(ResourceKey.<R>createRegistryKey(key.registry())).orElse(null);
        Holder<R> found = registry == null ? null : registry.getHolder(key).orElse(null);
        if (found != null && found.isBound()) holder = found;
        else if (throwOnMissing) throw new IllegalStateException("Registry entry " + key.location() + " is not registered yet");
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        bind(true);
        return (T) holder.value();
    }

    @Override
    public R value() { return get(); }

    public Holder<R> getDelegate() {
        bind(true);
        return holder;
    }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    public String getRegisteredName() { return key.location().toString(); }

    @Override
    public boolean isBound() {
        bind(false);
        return holder != null;
    }

    @Override
    public boolean is(ResourceLocation id) { return key.location().equals(id); }

    @Override
    public boolean is(ResourceKey<R> other) { return key.equals(other); }

    @Override
    public boolean is(Predicate<ResourceKey<R>> predicate) { return predicate.test(key); }

    @Override
    public boolean is(TagKey<R> tag) { return isBound() && holder.is(tag); }

    @Override
    public boolean is(Holder<R> other) { return other.unwrapKey().map(key::equals).orElse(false); }

    @Override
    public Stream<TagKey<R>> tags() { return isBound() ? holder.tags() : Stream.empty(); }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public Kind kind() { return Kind.REFERENCE; }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Holder<?> other && other.kind() == Kind.REFERENCE && other.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
