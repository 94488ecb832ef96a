// Stand-in for Tensura's RaceUtils: race helpers (whether an entity can still fly by other means).
package io.github.manasmods.tensura.race;

import net.minecraft.world.entity.player.Player;

public final class RaceUtils {
    private RaceUtils() {}

    /** Whether the player keeps flight without its race: creative or spectator, when those count. */
    public static boolean canStillFly(Player player, boolean checkCreative, boolean checkSpectator, boolean checkElytra) {
        if (checkCreative && player.isCreative()) return true;
        if (checkSpectator && player.isSpectator()) return true;
        return checkElytra && player.isFallFlying();
    }
}
