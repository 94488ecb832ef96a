// Stand-in for the game's RegistryAccess: access to every registry by key; global() sees all registries made so far.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /**
     * The game has no shared instance like this; its RegistryAccess comes from a server or level,
     * while this one answers every key from the global registries.
     */
    RegistryAccess GLOBAL = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Registry.lookupRegistry((ResourceKey<? extends Registry<E>>) key);
        }
    };

    static RegistryAccess global() { return GLOBAL; }
}
