// Stand-in for Tensura's HumanEntityTypes: its human entity types, registered in the game's entity type registry.
package io.github.manasmods.tensura.registry.entity;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class HumanEntityTypes {
    private HumanEntityTypes() {}

    public static final RegistrySupplier<EntityType<CloneEntity>> CLONE = register("clone",
            EntityType.Builder.<CloneEntity>of(CloneEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("clone"));

    private static <T extends EntityType<?>> RegistrySupplier<T> register(String name, T type) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
        return RegistrySupplier.of(id, () -> type);
    }

    /** Loads this class, so every entity type above is registered. */
    public static void init() {}
}
