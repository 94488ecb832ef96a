// Stand-in for Tensura's TensuraParticleTypes: its particle types, registered in the game's particle registry.
package io.github.manasmods.tensura.registry.particle;

import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class TensuraParticleTypes {
    private TensuraParticleTypes() {}

    public static final RegistrySupplier<SimpleParticleType> YELLOW_LIGHTNING_SPARK = register("yellow_lightning_spark");

    private static RegistrySupplier<SimpleParticleType> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        SimpleParticleType type = Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, new SimpleParticleType(false));
        return RegistrySupplier.of(id, () -> type);
    }

    /** Loads this class, so every particle type above is registered. */
    public static void init() {}
}
