/*
 * Carries the time-magic radius adjustment between client and server. The client keeps the last
 * server-acknowledged cast in the player's persistent data: nonce, send cursor, acknowledged
 * sequence, kind, mode and magic id. sendScroll only sends a request when the scroll matches that
 * stored cast. The server answers through sync, and handleSync decides whether each reply adopts,
 * updates or clears the stored cast, or is dropped. Requests therefore depend on at least one
 * accepted active sync having arrived first.
 */
package com.misaria.feature.time.network;

import com.misaria.feature.time.TimeRadiusProtocol;
import com.misaria.feature.time.magic.TimeMagicRuntime;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TimeRadiusNetwork {
    /**
     * Keys into the player's persistent data, written by handleSync and read by sendScroll;
     * clearClientState removes all six together.
     */
    private static final String CLIENT_NONCE = "MisariaTimeRadiusNonce";
    private static final String CLIENT_SEQUENCE = "MisariaTimeRadiusSequence";
    private static final String CLIENT_ACK = "MisariaTimeRadiusAcknowledged";
    private static final String CLIENT_KIND = "MisariaTimeRadiusKind";
    private static final String CLIENT_MODE = "MisariaTimeRadiusMode";
    private static final String CLIENT_MAGIC = "MisariaTimeRadiusMagic";

    private TimeRadiusNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads share protocol version "1", so changing either wire format needs a new
        // version string here.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(RadiusRequest.TYPE, RadiusRequest.STREAM_CODEC, TimeRadiusNetwork::handleRequest);
        registrar.playToClient(RadiusSync.TYPE, RadiusSync.STREAM_CODEC, TimeRadiusNetwork::handleSync);
    }

    /**
     * Returns false only for unusable input: no player, server side, no magic id or zero
     * direction. Otherwise it returns true even when nothing is sent.
     */
    public static boolean sendScroll(Player player, ResourceLocation magicId, int kind, int mode, int direction) {
        if (player == null || !player.level().isClientSide || magicId == null || direction == 0) return false;
        CompoundTag data = player.getPersistentData();
        // Sends nothing until a sync for this exact magic, kind and mode has been stored. A
        // missing nonce reads as 0L, so this also covers a cleared state.
        if (!data.contains(CLIENT_NONCE) || data.getLong(CLIENT_NONCE) == 0L
                || data.getInt(CLIENT_KIND) != kind || data.getInt(CLIENT_MODE) != mode
                || !magicId.toString().equals(data.getString(CLIENT_MAGIC))) return true;
        long nonce = data.getLong(CLIENT_NONCE);
        // A missing sequence reads as 0, so the first request of a cast carries sequence 1. The
        // cursor is advanced before sending so each request gets a distinct number.
        int sequence = data.getInt(CLIENT_SEQUENCE) + 1;
        data.putInt(CLIENT_SEQUENCE, sequence);
        // Only the sign of the direction goes on the wire. A scroll of -3 is sent as -1.
        PacketDistributor.sendToServer(new RadiusRequest(magicId, kind, mode, nonce, sequence, Integer.signum(direction)));
        return true;
    }

    public static void sync(ServerPlayer player, ResourceLocation magicId, int kind, int mode, long nonce, int sequence, int radius, boolean active) {
        PacketDistributor.sendToPlayer(player, new RadiusSync(magicId, kind, mode, nonce, sequence, radius, active));
    }

    private static void handleRequest(RadiusRequest payload, IPayloadContext context) {
        // Requests whose sender is not a server player are dropped without a reply.
        if (!(context.player() instanceof ServerPlayer player)) return;
        TimeMagicRuntime.handleRadiusRequest(player, payload.magicId, payload.kind, payload.mode, payload.nonce, payload.sequence, payload.direction);
    }

    private static void handleSync(RadiusSync payload, IPayloadContext context) {
        Player player = context.player();
        CompoundTag data = player.getPersistentData();
        if (payload.active) {
            // The nonce reads as 0L when no cast is stored, and then any active sync is accepted.
            long currentNonce = data.getLong(CLIENT_NONCE);
            // Ignore syncs for another cast and stale acknowledgements for the current one
            if (currentNonce != 0L && currentNonce != payload.nonce && payload.sequence != 0) return;
            boolean sameCast = currentNonce == payload.nonce;
            // Within one cast, acknowledgements must not go backwards. With ack 3 stored, a sync
            // for sequence 2 is ignored, while a repeat of 3 is applied.
            if (sameCast && payload.sequence < data.getInt(CLIENT_ACK)) return;
            data.putLong(CLIENT_NONCE, payload.nonce);
            // The new send cursor is derived from the old cursor, the acknowledged sequence and
            // whether this is the same cast, so local requests already in flight are taken into
            // account.
            data.putInt(CLIENT_SEQUENCE, TimeRadiusProtocol.sentCursorAfterAcknowledgement(data.getInt(CLIENT_SEQUENCE), payload.sequence, sameCast));
            data.putInt(CLIENT_ACK, payload.sequence);
            data.putInt(CLIENT_KIND, payload.kind);
            data.putInt(CLIENT_MODE, payload.mode);
            data.putString(CLIENT_MAGIC, payload.magicId.toString());
            TimeMagicRuntime.acceptRadiusSync(player, payload.kind, payload.radius);
        } else {
            // Deactivation only clears state when it names the stored cast, or when nothing is
            // stored at all.
            if (data.contains(CLIENT_NONCE) && data.getLong(CLIENT_NONCE) != payload.nonce) return;
            clearClientState(player);
        }
    }

    private static void clearClientState(Player player) {
        CompoundTag data = player.getPersistentData();
        data.remove(CLIENT_NONCE);
        data.remove(CLIENT_SEQUENCE);
        data.remove(CLIENT_ACK);
        data.remove(CLIENT_KIND);
        data.remove(CLIENT_MODE);
        data.remove(CLIENT_MAGIC);
    }

    public record RadiusRequest(ResourceLocation magicId, int kind, int mode, long nonce, int sequence, int direction)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RadiusRequest> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("misaria", "time_radius_request"));
        public static final StreamCodec<FriendlyByteBuf, RadiusRequest> STREAM_CODEC =
                CustomPacketPayload.codec(RadiusRequest::write, RadiusRequest::new);

        /**
         * Reads fields in exactly the order write emits them; the two must change together.
         */
        private RadiusRequest(FriendlyByteBuf buffer) {
            this(buffer.readResourceLocation(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readLong(), buffer.readVarInt(), buffer.readVarInt());
        }
        private void write(FriendlyByteBuf buffer) {
            buffer.writeResourceLocation(magicId); buffer.writeVarInt(kind); buffer.writeVarInt(mode);
            buffer.writeLong(nonce); buffer.writeVarInt(sequence); buffer.writeVarInt(direction);
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RadiusSync(ResourceLocation magicId, int kind, int mode, long nonce, int sequence, int radius, boolean active)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RadiusSync> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("misaria", "time_radius_sync"));
        public static final StreamCodec<FriendlyByteBuf, RadiusSync> STREAM_CODEC =
                CustomPacketPayload.codec(RadiusSync::write, RadiusSync::new);

        /**
         * Same rule as the request codec: read order must mirror write, with the boolean last.
         */
        private RadiusSync(FriendlyByteBuf buffer) {
            this(buffer.readResourceLocation(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readLong(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
        }
        private void write(FriendlyByteBuf buffer) {
            buffer.writeResourceLocation(magicId); buffer.writeVarInt(kind); buffer.writeVarInt(mode);
            buffer.writeLong(nonce); buffer.writeVarInt(sequence); buffer.writeVarInt(radius);
            buffer.writeBoolean(active);
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
