/*
 * Carries reloaded server config files to clients as a play-to-client payload made of the file
 * name and its raw TOML bytes. After a reload, the server calls sync once per file, and each
 * connected player receives a copy. Each client looks up the config by file name, validates the
 * bytes with ConfigReload.parse, hands them to ConfigTracker and clears the spec's WORLD cache.
 * The handler is registered on the mod bus under payload protocol version "1".
 */
package com.misaria.platform.config;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "misaria", bus = EventBusSubscriber.Bus.MOD)
public final class ConfigReloadNetwork {
    public record Sync(String file, byte[] bytes) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sync> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("misaria", "config_reload"));
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> {
                    // The name is written with a 256-character cap, and the reader enforces the
                    // same limit.
                    buffer.writeUtf(value.file(), 256);
                    buffer.writeByteArray(value.bytes());
                },
                buffer -> new Sync(buffer.readUtf(256), buffer.readByteArray(512 * 1024)));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves the handling onto the client's main thread.
        event.registrar("1").playToClient(Sync.TYPE, Sync.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Skip when this client hosts the integrated server.
            if (Minecraft.getInstance().isLocalServer()) return;
            // Unknown file names, other mods' configs and non-server configs are ignored.
            ModConfig config = ModConfigs.getFileMap().get(payload.file());
            if (config == null || !config.getModId().equals("misaria")
                    || config.getType() != ModConfig.Type.SERVER) return;
            ModConfigSpec spec = (ModConfigSpec) config.getSpec();
            // The parsed result is discarded; the call is there to throw on invalid bytes before
            // they reach ConfigTracker.
            ConfigReload.parse(payload.file(), payload.bytes(), spec);
            ConfigTracker.acceptSyncedConfig(config, payload.bytes());
            ConfigReload.clearWorldCache(spec);
        }));
    }

    public static void sync(MinecraftServer server, Sync payload) {
        // Sends the same payload to every player currently in the player list.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private ConfigReloadNetwork() {}
}
