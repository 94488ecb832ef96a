/*
 * Carries a client's report of a missed sword swing to the server and hands it to the water
 * discovery runtime. reportMiss sends the payload from the client, and register binds its type,
 * codec and handle for client-to-server play. handle drops the request unless the sender is a
 * server player holding a sword-tagged main-hand item and the reported tick lies within 40 of that
 * player's tickCount. It also requires the tick to be greater than the last one accepted for that
 * player, kept per UUID in a concurrent map shared across calls, which clear empties for one
 * player.
 */
package com.misaria.feature.water.network;

import com.misaria.feature.water.data.WaterDiscoveryRuntime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-authored miss requests are tick-bounded and must arrive in increasing
 * tick order per player before they reach the server-side discovery runtime.
 */
public final class WaterDiscoveryNetwork {
    /**
     * Allowed gap in ticks between the client's tick and the server's tickCount, for example
     * server 1000 accepts 960 through 1040 and rejects 1041.
     */
    private static final int REQUEST_TOLERANCE = 40;
    private static final Map<UUID, Integer> LAST_REQUEST = new ConcurrentHashMap<>();

    public static void register(RegisterPayloadHandlersEvent event) {
        // The string passed to the registrar is the payload protocol version.
        event.registrar("1")
                .playToServer(MissedSwordSwing.TYPE, MissedSwordSwing.STREAM_CODEC, WaterDiscoveryNetwork::handle);
    }

    public static void reportMiss(int clientTick) {
        PacketDistributor.sendToServer(new MissedSwordSwing(clientTick));
    }

    private static void handle(MissedSwordSwing request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
                || !player.getMainHandItem().is(ItemTags.SWORDS)
                || Math.abs(player.tickCount - request.clientTick()) > REQUEST_TOLERANCE) return;

        Integer previous = LAST_REQUEST.get(player.getUUID());
        // An equal or earlier tick is dropped, so a resent or replayed packet reaches the runtime
        // at most once.
        if (previous != null && request.clientTick() <= previous) return;

        // The map is updated only after every check passes, so rejected requests never move the
        // per-player baseline.
        LAST_REQUEST.put(player.getUUID(), request.clientTick());
        WaterDiscoveryRuntime.missedSwordAttack(player);
    }

    /**
     * Entries otherwise stay in the map; a null UUID is ignored.
     */
    public static void clear(UUID player) {
        if (player != null) LAST_REQUEST.remove(player);
    }

    /**
     * The tick travels as a single VarInt, written by write and read back by the private buffer
     * constructor.
     */
    public record MissedSwordSwing(int clientTick) implements CustomPacketPayload {
        public static final Type<MissedSwordSwing> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "misaria", "water_missed_sword_swing"));
        public static final StreamCodec<FriendlyByteBuf, MissedSwordSwing> STREAM_CODEC = CustomPacketPayload.codec(
                (value, buffer) -> value.write(buffer),
                MissedSwordSwing::new);

        private MissedSwordSwing(FriendlyByteBuf buffer) {
            this(buffer.readVarInt());
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(clientTick);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private WaterDiscoveryNetwork() {
    }
}
