// Stand-in for the game's LevelData: a level's world-wide settings (spawn, time, hardcore, weather).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameRules;

public interface LevelData {
    BlockPos getSpawnPos();

    float getSpawnAngle();

    long getGameTime();

    long getDayTime();

    boolean isHardcore();

    boolean isRaining();

    boolean isThundering();

    GameRules getGameRules();
}
