/*
 * Sends one player the current page of adaptation entries as a client-bound custom payload. On the
 * client it applies the entries to the open menu only when the container id matches. The payload
 * holds a varint container id, then a counted list of entries, each an identity string of at most
 * 256 characters and two varints. The decoder keeps at most ENTRY_COUNT entries.
 */
package com.misaria.feature.mushoku.adaptation.network;

import com.misaria.feature.mushoku.adaptation.menu.AdaptationRegistryMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Compact, owner-only list synchronization for the currently open Index. */
public final class AdaptationRegistryNetwork {
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers the payload as server-to-client only, under protocol version "1".
        event.registrar("1").playToClient(Sync.TYPE, Sync.STREAM_CODEC, AdaptationRegistryNetwork::handle);
    }

    public static void sync(ServerPlayer player, int containerId, List<AdaptationRegistryMenu.Entry> entries) {
        // The entry list is copied before the payload is built.
        PacketDistributor.sendToPlayer(player, new Sync(containerId, List.copyOf(entries)));
    }

    private static void handle(Sync payload, IPayloadContext context) {
        // enqueueWork moves the menu update onto the client's main thread.
        context.enqueueWork(() -> {
            AbstractContainerMenu container = context.player().containerMenu;
            // A packet for a menu that is closed or replaced has a different container id and is
            // ignored.
            if (container instanceof AdaptationRegistryMenu menu && menu.containerId == payload.containerId()) {
                menu.acceptClientEntries(payload.entries());
            }
        });
    }

    private AdaptationRegistryNetwork() {}

    /** Page-only snapshot; all contents derive from the owner's persistent adaptation data. */
    public record Sync(int containerId, List<AdaptationRegistryMenu.Entry> entries) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "misaria", "adaptation_registry_sync"));
        public static final StreamCodec<FriendlyByteBuf, Sync> STREAM_CODEC =
            CustomPacketPayload.codec(Sync::write, Sync::new);

        private Sync(FriendlyByteBuf buffer) {
            // Reads in the order write writes: the container id first, then the entries.
            this(buffer.readVarInt(), readEntries(buffer));
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(containerId);
            // writeCollection writes a varint count, then each entry; writeUtf throws if an
            // identity is longer than 256 characters.
            buffer.writeCollection(entries, (target, entry) -> {
                target.writeUtf(entry.damageIdentity(), 256);
                target.writeVarInt(entry.hits()); target.writeVarInt(entry.mitigationPercent());
            });
        }

        private static List<AdaptationRegistryMenu.Entry> readEntries(FriendlyByteBuf buffer) {
            // The count read from the buffer is capped at ENTRY_COUNT.
            int count = Math.min(AdaptationRegistryMenu.ENTRY_COUNT, buffer.readVarInt());
            List<AdaptationRegistryMenu.Entry> result = new ArrayList<>(count);
            for (int index = 0; index < count; index++) result.add(new AdaptationRegistryMenu.Entry(
                buffer.readUtf(256), buffer.readVarInt(), buffer.readVarInt()));
            // The list is returned unmodifiable.
            return List.copyOf(result);
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
