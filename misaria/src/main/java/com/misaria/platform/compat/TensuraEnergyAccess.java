/*
 * Reads and writes Tensura energy values on a living entity through ManasCore's StorageHolder,
 * casting the existence storage to IExistence. getEP returns 0 for entities without storage, while
 * the other accessors throw IllegalArgumentException.
 */
package com.misaria.platform.compat;

import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;

/**
 * Reflection-free access to Tensura energy storage.
 */
public final class TensuraEnergyAccess {
    public static double getEP(LivingEntity entity) {
        if (entity instanceof StorageHolder holder) {
            // The cast assumes the storage under the existence key implements IExistence; anything
            // else raises ClassCastException.
            IExistence existence = (IExistence) holder.manasCore$getStorage(ExistenceStorage.getKey());
            return existence.getEP();
        }
        return 0.0D;
    }
    public static double getAura(LivingEntity entity) { return getExistence(entity).getAura(); }
    public static double getMagicule(LivingEntity entity) { return getExistence(entity).getMagicule(); }
    public static void setAura(LivingEntity entity, double value) { getExistence(entity).setAura(value); }
    public static void setMagicule(LivingEntity entity, double value) { getExistence(entity).setMagicule(value); }
    /**
     * Negative amounts are clamped to zero, so EP never drops here: with EP 100, addEP(-5) writes
     * 100 and addEP(5) writes 105. The storage is then marked dirty.
     */
    public static void addEP(LivingEntity entity, double amount) { var e = getExistence(entity); e.setEP(e.getEP() + Math.max(0.0D, amount)); e.markDirty(); }
    private static IExistence getExistence(LivingEntity entity) {
        if (entity instanceof StorageHolder holder) return (IExistence) holder.manasCore$getStorage(ExistenceStorage.getKey());
        throw new IllegalArgumentException("Entity has no ManasCore storage: " + entity);
    }
    private TensuraEnergyAccess() {}
}
