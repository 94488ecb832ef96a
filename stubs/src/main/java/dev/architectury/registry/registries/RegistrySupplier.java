// Stand-in for Architectury's RegistrySupplier: a lazily resolved registry entry with its id.
package dev.architectury.registry.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public interface RegistrySupplier<T> extends Supplier<T> {
    ResourceLocation getId();

    default boolean isPresent() {
        try {
            // Presence is judged by calling get and catching RuntimeException, not by looking the
            // id up in a registry as Architectury does.
            return get() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static <T> RegistrySupplier<T> of(ResourceLocation id, Supplier<T> value) {
        return new RegistrySupplier<>() {
            @Override public ResourceLocation getId() { return id; }
            @Override public T get() { return value.get(); }
        };
    }
}
