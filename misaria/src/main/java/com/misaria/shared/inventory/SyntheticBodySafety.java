/*
 * Decides which entities count as synthetic bodies and whether two entities may serve as receiver
 * and source of a transfer. An entity is synthetic if it is a Tensura clone, its type is in the
 * misaria synthetic_bodies tag, or its persistent data carries the witchbeast flag. A null entity
 * is not synthetic.
 */
package com.misaria.shared.inventory;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class SyntheticBodySafety {
    public static final TagKey<EntityType<?>> SYNTHETIC_BODIES =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("misaria","synthetic_bodies"));

    public static boolean isSynthetic(Entity entity) {
        return entity instanceof CloneEntity || entity != null && (entity.getType().is(SYNTHETIC_BODIES) ||
                entity.getPersistentData().getBoolean("misaria_daphne_witchbeast"));
    }

    public static boolean realSource(Entity entity) {
        return entity != null && !entity.level().isClientSide && entity.isAlive() && !entity.isRemoved() && !isSynthetic(entity);
    }

    public static boolean canTransfer(Entity receiver, Entity source) {
        // Both must be live, non-removed, non-synthetic server entities, distinct from each other
        // and in the same level; a null on either side gives false.
        return realSource(receiver) && realSource(source) && receiver != source && receiver.level() == source.level();
    }

    private SyntheticBodySafety() {}
}
