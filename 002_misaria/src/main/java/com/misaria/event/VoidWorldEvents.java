/*
 * Leaves spawners as the only source of mob spawns in the void dimension, because every other
 * spawn type fails the placement check there.
 */
package com.misaria.event;

import com.misaria.world.VoidDimension;

import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/**
 * Blocks mob spawn placement in the void dimension, except for spawner spawns.
 */
public final class VoidWorldEvents {
    private VoidWorldEvents() {
    }

    public static void onSpawnPlacement(final MobSpawnEvent.SpawnPlacementCheck event) {
        // Compares the level's dimension key, so every other dimension is untouched.
        if (event.getLevel().getLevel().dimension().equals(VoidDimension.LEVEL_KEY)
                && event.getSpawnType() != MobSpawnType.SPAWNER) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }
}
