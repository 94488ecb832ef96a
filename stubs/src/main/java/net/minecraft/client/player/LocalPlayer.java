// Stand-in for the game's LocalPlayer: the player this client controls, with its statistics.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.stats.StatsCounter;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    private final StatsCounter stats;

    /**
     * Takes the profile directly; the game's local player gets it from its packet listener.
     */
    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, StatsCounter stats) {
        super(level, profile);
        this.minecraft = minecraft;
        this.stats = stats;
    }

    public StatsCounter getStats() {
        return stats;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }
}
