/*
 * Sends a server-side faith value, its maximum and a visibility flag to one player and applies
 * them to `FaithHudState` on that client. `register` binds the `Sync` payload to a play-to-client
 * channel versioned "1". `sync` sends one payload to a single `ServerPlayer`. `handle` passes the
 * received fields into `FaithHudState.update`.
 */
package com.misaria.feature.konosuba.network;

import com.misaria.feature.konosuba.client.FaithHudState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class FaithNetwork {
    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1");
        registrar.playToClient(Sync.TYPE, Sync.STREAM_CODEC, FaithNetwork::handle);
    }

    public static void sync(ServerPlayer player, double current, double maximum, boolean visible) {
        PacketDistributor.sendToPlayer(player, new Sync(current, maximum, visible));
    }

    private static void handle(Sync payload, IPayloadContext context) {
        // `enqueueWork` defers the update to the game thread instead of running it on the thread
        // that delivered the packet, so `FaithHudState` is only changed there.
        context.enqueueWork(() -> FaithHudState.update(payload.current(), payload.maximum(), payload.visible()));
    }

    private FaithNetwork() {
    }

    public record Sync(double current, double maximum, boolean visible) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("misaria", "faith_sync"));
        public static final StreamCodec<FriendlyByteBuf, Sync> STREAM_CODEC = CustomPacketPayload.codec(Sync::write, Sync::new);

        private Sync(FriendlyByteBuf buffer) {
            // The read order must match `write`: current, maximum, then visible. Reordering either
            // side alone would mix up the fields.
            this(buffer.readDouble(), buffer.readDouble(), buffer.readBoolean());
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeDouble(current);
            buffer.writeDouble(maximum);
            buffer.writeBoolean(visible);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
