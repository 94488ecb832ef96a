/*
 * Stops spawn placement in the void dimension. Any spawn check there that does not come from a
 * spawner is forced to fail, and checks in other dimensions are left untouched.
 */
package com.misaria.feature.voidstorage.event;

import com.misaria.feature.voidstorage.world.VoidDimension;

import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class VoidWorldEvents {
    public static void onSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (event.getLevel().getLevel().dimension().equals(VoidDimension.LEVEL_KEY)) {
            if (event.getSpawnType() != MobSpawnType.SPAWNER) {
                event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
            }
        }
    }

    private VoidWorldEvents() {}
}
