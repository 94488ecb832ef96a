/*
 * Checks the spawn rules for the Void level. A villager's natural and spawn-egg placement are
 * refused there, while spawner placement is allowed. The same natural placement in the overworld
 * still passes, which shows the refusal belongs to the Void level alone.
 */
package com.misaria.feature.voidstorage.event;

import com.misaria.TestHost;
import com.misaria.feature.voidstorage.world.VoidDimension;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VoidWorldEventsTest {
    @Test
    void inTheVoidOnlySpawnersPlaceMobs() {
        ServerLevel voidLevel = TestHost.server().getLevel(VoidDimension.LEVEL_KEY);
        ServerLevel overworld = TestHost.server().overworld();
        // The same position is used in both levels, so only the level and the spawn type differ
        // from one check to the next.
        BlockPos pos = new BlockPos(0, 128, 0);
        assertFalse(SpawnPlacements.checkSpawnRules(EntityType.VILLAGER, voidLevel, MobSpawnType.NATURAL, pos, voidLevel.getRandom()));
        assertFalse(SpawnPlacements.checkSpawnRules(EntityType.VILLAGER, voidLevel, MobSpawnType.SPAWN_EGG, pos, voidLevel.getRandom()));
        assertTrue(SpawnPlacements.checkSpawnRules(EntityType.VILLAGER, voidLevel, MobSpawnType.SPAWNER, pos, voidLevel.getRandom()));
        assertTrue(SpawnPlacements.checkSpawnRules(EntityType.VILLAGER, overworld, MobSpawnType.NATURAL, pos, overworld.getRandom()));
    }
}
