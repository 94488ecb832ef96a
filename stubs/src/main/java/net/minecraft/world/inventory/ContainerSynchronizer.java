// Stand-in for the game's ContainerSynchronizer: how a server menu sends its changes to the player's client.
package net.minecraft.world.inventory;

public interface ContainerSynchronizer {
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
