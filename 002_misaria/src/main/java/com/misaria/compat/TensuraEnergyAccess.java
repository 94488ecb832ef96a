/*
 * Reads and writes an entity's Tensura existence values (EP, aura and magicule) through the
 * ManasCore storage that the entity exposes as a StorageHolder. Every accessor except getEP goes
 * through getExistence, which throws for entities without that storage; getEP returns 0 instead.
 */
package com.misaria.compat;

import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;

/**
 * Reflection-free helpers around Tensura's public ManasCore storage access point.
 */
public final class TensuraEnergyAccess {
    /**
     * Unlike the other accessors, an entity without storage reports 0 EP instead of throwing.
     */
    public static double getEP(LivingEntity entity) {
        if (entity instanceof StorageHolder holder) {
            IExistence existence = holder.manasCore$getStorage(ExistenceStorage.getKey());
            return existence.getEP();
        }
        return 0.0D;
    }

    public static double getAura(LivingEntity entity) {
        return getExistence(entity).getAura();
    }

    public static double getMagicule(LivingEntity entity) {
        return getExistence(entity).getMagicule();
    }

    public static void setAura(LivingEntity entity, double value) {
        getExistence(entity).setAura(value);
    }

    public static void setMagicule(LivingEntity entity, double value) {
        getExistence(entity).setMagicule(value);
    }

    public static void addEP(LivingEntity entity, double amount) {
        IExistence existence = getExistence(entity);
        // Negative amounts are clamped to 0, so addEP can only raise EP; adding -5 to 100 leaves
        // 100. The storage is then marked dirty after the write.
        existence.setEP(existence.getEP() + Math.max(0.0D, amount));
        existence.markDirty();
    }

    private static IExistence getExistence(LivingEntity entity) {
        if (entity instanceof StorageHolder holder) {
            return holder.manasCore$getStorage(ExistenceStorage.getKey());
        }
        // Callers must pass an entity that implements StorageHolder; any other entity fails here.
        throw new IllegalArgumentException("Entity has no ManasCore storage: " + entity);
    }

    private TensuraEnergyAccess() {
    }
}
