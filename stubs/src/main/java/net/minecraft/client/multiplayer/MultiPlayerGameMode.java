// Stand-in for the game's MultiPlayerGameMode: the client's channel for player actions sent to the server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.network.PacketDistributor;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final List<int[]> sentButtonClicks = new ArrayList<>();
    /** By default the click goes to the server player this client is connected as, which presses the button of its open menu. */
    private BiConsumer<Integer, Integer> buttonClickSender = (containerId, buttonId) -> {
        ServerPlayer server = PacketDistributor.getLocalPlayer();
        if (server != null && server.containerMenu.containerId == containerId && !server.isSpectator()
                && server.containerMenu.stillValid(server) && server.containerMenu.clickMenuButton(server, buttonId)) {
            server.containerMenu.broadcastChanges();
        }
    };

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        sentButtonClicks.add(new int[] {containerId, buttonId});
        buttonClickSender.accept(containerId, buttonId);
    }

    /** A slot click goes to the server player this client is connected as, whose open menu handles it. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        ServerPlayer server = PacketDistributor.getLocalPlayer();
        if (server != null && server.containerMenu.containerId == containerId && !server.isSpectator() && server.containerMenu.stillValid(server)) {
            server.containerMenu.clicked(slotId, button, clickType, server);
            server.containerMenu.broadcastChanges();
        }
    }

    public List<int[]> getSentButtonClicks() {
        return sentButtonClicks;
    }

    public void setButtonClickSender(BiConsumer<Integer, Integer> sender) {
        this.buttonClickSender = sender;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }
}
