// Stand-in for ManasCore's RaceAPI: the race registry and an entity's race storage.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public final class RaceAPI {
    private RaceAPI() {}

    public static Registry<ManasRace> getRaceRegistry() { return RaceRegistry.RACES; }

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() { return RaceRegistry.KEY; }

    public static RaceStorage getRaceFrom(Entity entity) {
        return ((StorageHolder) entity).manasCore$getStorage(RaceStorage.getKey());
    }
}
