/*
 * Registers two miscellaneous entity types for the gravity feature; each holder is bound only
 * after REGISTER is attached to the mod event bus.
 */
package com.misaria.registry;

import com.misaria.feature.gravity.entity.GravityBoulderEntity;
import com.misaria.feature.gravity.entity.GravitySphereEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MisariaEntities {
    public static final DeferredRegister<EntityType<?>> REGISTER =
            DeferredRegister.create(Registries.ENTITY_TYPE, "misaria");

    /**
     * A 1 by 1 block hitbox, tracked by clients within 16 chunks, with position updates sent every
     * 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GravitySphereEntity>> GRAVITY_SPHERE = REGISTER.register(
            "gravity_sphere", () -> EntityType.Builder.of(GravitySphereEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("misaria", "gravity_sphere").toString()));

    /**
     * A larger 2.5-block hitbox, updated every tick, which is twice as often as the sphere.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GravityBoulderEntity>> GRAVITY_BOULDER = REGISTER.register(
            "gravity_boulder", () -> EntityType.Builder.of(GravityBoulderEntity::new, MobCategory.MISC)
                    .sized(2.5F, 2.5F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("misaria", "gravity_boulder").toString()));

    private MisariaEntities() {}
}
