/*
 * Lets a client ask the server to launch the player's gravity boulder, and the server decides
 * whether it happens. requestLaunch sends a LaunchRequest carrying the client tick and a nonce. On
 * the server, handle checks it against the tick policy using the player's last accepted tick, then
 * against the active nonce; only after both pass does it record the tick and call
 * GravityBoulderMagic.launch. LAST_REQUEST is shared across all players, keyed by UUID, and clear
 * drops a player's entry.
 */
package com.misaria.feature.gravity.network;

import com.misaria.feature.gravity.GravityLaunchRequestPolicy;
import com.misaria.feature.gravity.magic.GravityBoulderMagic;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client-trigger/server-gravity boulder launch authority. */
public final class GravityBoulderNetwork {
    /**
     * Last client tick accepted for each player; it is written only after every check in handle
     * passes, and a missing entry reaches the policy as null.
     */
    private static final Map<UUID, Integer> LAST_REQUEST = new ConcurrentHashMap<>();

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(LaunchRequest.TYPE, LaunchRequest.STREAM_CODEC, GravityBoulderNetwork::handle);
    }

    public static void requestLaunch(int clientTick, long nonce) {
        PacketDistributor.sendToServer(new LaunchRequest(clientTick, nonce));
    }

    private static void handle(LaunchRequest request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        Integer last = LAST_REQUEST.get(player.getUUID());
        if (!GravityLaunchRequestPolicy.accepts(player.tickCount, request.clientTick(), last)) return;
        long active = GravityBoulderMagic.activeNonce(player);
        // An active nonce of 0 rejects the request; a request nonce of 0 skips the match, and any
        // other value must equal the active one.
        if (active == 0L || request.nonce() != 0L && request.nonce() != active) return;
        LAST_REQUEST.put(player.getUUID(), request.clientTick());
        GravityBoulderMagic.launch(player);
    }

    /**
     * Null is skipped because ConcurrentHashMap rejects null keys.
     */
    public static void clear(UUID player) {
        if (player != null) LAST_REQUEST.remove(player);
    }

    public record LaunchRequest(int clientTick, long nonce) implements CustomPacketPayload {
        public static final Type<LaunchRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("misaria", "gravity_boulder_launch"));
        public static final StreamCodec<FriendlyByteBuf, LaunchRequest> STREAM_CODEC =
                CustomPacketPayload.codec(LaunchRequest::write, LaunchRequest::new);

        private LaunchRequest(FriendlyByteBuf buffer) {
            // Reads fields in the same order write uses: varint tick, then long nonce.
            this(buffer.readVarInt(), buffer.readLong());
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(clientTick);
            buffer.writeLong(nonce);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private GravityBoulderNetwork() {
    }
}
