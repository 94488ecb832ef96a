// Stand-in for NeoForge's NetworkRegistry: every registered payload type, and handing a payload to the other side in process.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike NeoForge's NetworkRegistry, which sends payloads over real network connections, this stub
 * keeps registrations in a static map and delivers each payload inside the same process. deliver
 * encodes the payload and decodes it again through an in-memory buffer, then calls the matching
 * handler straight away on the calling thread. A reply made from a handler is passed directly to
 * the other side's handler in the same way, instead of being sent back as a packet.
 */
public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final Map<ResourceLocation, Registration> PAYLOADS = new LinkedHashMap<>();
    private static boolean clientHandlersEnabled = true;

    private NetworkRegistry() {}

    public static final class Registration {
        final CustomPacketPayload.Type<?> type;
        final StreamCodec<? super RegistryFriendlyByteBuf, ?> codec;
        final String version;
        final boolean optional;
        IPayloadHandler<?> toClient;
        IPayloadHandler<?> toServer;

        Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, String version, boolean optional) {
            this.type = type;
            this.codec = codec;
            this.version = version;
            this.optional = optional;
        }

        public CustomPacketPayload.Type<?> type() { return type; }

        public String version() { return version; }

        public boolean optional() { return optional; }

        public boolean handledOnClient() { return toClient != null; }

        public boolean handledOnServer() { return toServer != null; }
    }

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> toClient, IPayloadHandler<T> toServer, String version, boolean optional) {
        Registration registration = PAYLOADS.computeIfAbsent(type.id(), id -> new Registration(type, codec, version, optional));
        if (toClient != null) {
            if (registration.toClient != null) throw new IllegalStateException("Payload " + type.id() + " already has a client handler");
            registration.toClient = toClient;
        }
        if (toServer != null) {
            if (registration.toServer != null) throw new IllegalStateException("Payload " + type.id() + " already has a server handler");
            registration.toServer = toServer;
        }
    }

    public static synchronized Map<ResourceLocation, Registration> getRegistrations() { return Map.copyOf(PAYLOADS); }

    public static synchronized void clear() { PAYLOADS.clear(); }

    public static void setClientHandlersEnabled(boolean enabled) { clientHandlersEnabled = enabled; }

    public static boolean clientHandlersEnabled() { return clientHandlersEnabled; }

    /** Reaches the in-process client only if it is loaded and connected as this receiver (see PacketDistributor.setLocalPlayer). */
    public static void handleOnClient(ServerPlayer receiver, CustomPacketPayload payload) {
        if (clientHandlersEnabled && receiver != null && receiver == PacketDistributor.getLocalPlayer()) deliver(receiver, payload, true);
    }

    public static void handleOnServer(ServerPlayer sender, CustomPacketPayload payload) {
        deliver(sender, payload, false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(ServerPlayer player, CustomPacketPayload payload, boolean toClient) {
        Registration registration;
        synchronized (NetworkRegistry.class) {
            registration = PAYLOADS.get(payload.type().id());
        }
        IPayloadHandler handler = registration == null ? null : toClient ? registration.toClient : registration.toServer;
        if (handler == null) {
            throw new IllegalStateException("No " + (toClient ? "client" : "server") + " handler registered for payload " + payload.type().id());
        }
        CustomPacketPayload received;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(RegistryAccess.global());
        ((StreamCodec) registration.codec).encode(buffer, payload);
        received = (CustomPacketPayload) registration.codec.decode(buffer);
        if (buffer.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread after decoding");
        }
        try {
            handler.handle(received, new Context(player, toClient));
        } catch (RuntimeException e) {
            LOGGER.error("Failed to handle payload {} on the {}", payload.type().id(), toClient ? "client" : "server", e);
        }
    }

    /** On the client the player is the client's own player; on the server the sender. */
    private record Context(ServerPlayer connection, boolean isClientbound) implements IPayloadContext {
        @Override
        public Player player() {
            return isClientbound ? Minecraft.getInstance().player : connection;
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (isClientbound) handleOnServer(connection, payload);
            else handleOnClient(connection, payload);
        }
    }
}
