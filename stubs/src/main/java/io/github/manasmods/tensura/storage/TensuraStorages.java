// Stand-in for Tensura's TensuraStorages: where an entity's existence storage and a world's unique storage are found.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.storage.unique.TrulyUniqueStorage;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraStorages {
    private static final Map<Level, TrulyUniqueStorage> UNIQUE = new WeakHashMap<>();

    private TensuraStorages() {}

    public static IExistence getExistenceFrom(Entity entity) {
        return ((StorageHolder) entity).manasCore$getStorage(ExistenceStorage.getKey());
    }

    public static synchronized ITrulyUnique getUniqueStorageFrom(Level level) {
        return UNIQUE.computeIfAbsent(level, l -> new TrulyUniqueStorage());
    }
}
