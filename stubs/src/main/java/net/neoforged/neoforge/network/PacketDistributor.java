// Stand-in for NeoForge's PacketDistributor: sends payloads to players or to the server, handed over in process.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    /**
     * A fixed 160-block sphere stands in for tracking; NeoForge sends to the players its entity
     * tracker lists for the entity.
     */
    private static final double TRACKING_RANGE = 160.0D;
    private static ServerPlayer localPlayer;

    private PacketDistributor() {}

    /** The server player the in-process client is connected as (null: no client); only its payloads reach the client's handlers. */
    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
        if (player != null) player.sendJoinState();
    }

    public static ServerPlayer getLocalPlayer() { return localPlayer; }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (localPlayer == null) throw new IllegalStateException("Cannot send a payload to the server: the client is not connected");
        NetworkRegistry.handleOnServer(localPlayer, payload);
        for (CustomPacketPayload other : payloads) NetworkRegistry.handleOnServer(localPlayer, other);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Only the player set as local player reaches a handler; payloads for others are dropped,
        // where NeoForge writes them to each player's connection.
        NetworkRegistry.handleOnClient(player, payload);
        for (CustomPacketPayload other : payloads) NetworkRegistry.handleOnClient(player, other);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player == excluded) continue;
            double dx = player.getX() - x;
            double dy = player.getY() - y;
            double dz = player.getZ() - z;
            if (dx * dx + dy * dy + dz * dz < radius * radius) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.distanceToSqr(entity) < TRACKING_RANGE * TRACKING_RANGE) sendToPlayer(player, payload, payloads);
        }
    }
}
