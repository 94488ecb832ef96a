// Stand-in for the game's SpawnPlacements: whether a mob type may spawn at a position (no placement rules here; listeners decide).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class SpawnPlacements {
    private SpawnPlacements() {}

    /** The stand-in's own rule allows every spawn; MobSpawnEvent.SpawnPlacementCheck gives the result. */
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        MobSpawnEvent.SpawnPlacementCheck event = new MobSpawnEvent.SpawnPlacementCheck(type, level.getLevel(), spawnType, pos, random, true);
        return NeoForge.EVENT_BUS.post(event).getPlacementCheckResult();
    }
}
