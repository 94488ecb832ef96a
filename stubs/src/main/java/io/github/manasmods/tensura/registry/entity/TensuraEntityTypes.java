// Stand-in for Tensura's entity type registrations that its magic entities are built with.
package io.github.manasmods.tensura.registry.entity;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.entity.magic.field.MagicExplosion;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class TensuraEntityTypes {
    private TensuraEntityTypes() {}

    public static final RegistrySupplier<EntityType<MagicCircle>> MAGIC_CIRCLE = register("magic_circle",
            EntityType.Builder.<MagicCircle>of(MagicCircle::new, MobCategory.MISC).sized(1.0F, 0.1F).build("magic_circle"));
    public static final RegistrySupplier<EntityType<MagicExplosion>> MAGIC_EXPLOSION = register("magic_explosion",
            EntityType.Builder.<MagicExplosion>of(MagicExplosion::new, MobCategory.MISC).sized(1.0F, 1.0F).build("magic_explosion"));
    public static final RegistrySupplier<EntityType<BarrierEntity>> BARRIER = register("barrier",
            EntityType.Builder.<BarrierEntity>of(BarrierEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("barrier"));
    public static final RegistrySupplier<EntityType<DisintegrationEntity>> DISINTEGRATION = register("disintegration",
            EntityType.Builder.<DisintegrationEntity>of(DisintegrationEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("disintegration"));

    private static <T extends EntityType<?>> RegistrySupplier<T> register(String name, T type) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
        return RegistrySupplier.of(id, () -> type);
    }

    /** Loads this class, so every entity type above is registered. */
    public static void init() {}
}
