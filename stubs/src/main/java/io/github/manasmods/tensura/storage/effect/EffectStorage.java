// Stand-in for Tensura's EffectStorage: lasting effect data of an entity (severance of its maximum health).
package io.github.manasmods.tensura.storage.effect;

import io.github.manasmods.manascore.storage.api.Storage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.manascore.storage.api.StorageKey;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EffectStorage extends Storage {
    private static final StorageKey<EffectStorage> KEY = new StorageKey<>(
            ResourceLocation.fromNamespaceAndPath("tensura", "effects"), EffectStorage.class, EffectStorage::new);

    private double severance;

    public EffectStorage(StorageHolder holder) { super(holder); }

    public static StorageKey<EffectStorage> getKey() { return KEY; }

    public static EffectStorage getFrom(Entity entity) {
        return ((StorageHolder) entity).manasCore$getStorage(KEY);
    }

    public double getSeverance() { return severance; }
    public void setSeverance(double severance) { this.severance = Math.max(0.0D, severance); markDirty(); }

    /** Removes any severance; true if there was some. */
    public static boolean clearSeverance(Entity entity) {
        EffectStorage storage = getFrom(entity);
        if (storage.severance <= 0.0D) return false;
        storage.setSeverance(0.0D);
        return true;
    }

    @Override public void save(CompoundTag data) { data.putDouble("Severance", severance); }
    @Override public void load(CompoundTag data) { severance = data.getDouble("Severance"); }
}
