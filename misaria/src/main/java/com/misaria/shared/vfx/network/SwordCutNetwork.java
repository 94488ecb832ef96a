/*
 * Sends server-side sword-cut visuals and a water-domain overlay toggle to clients as two custom
 * play-to-client payloads. Server code calls one of the show, stop or overlay helpers. Each helper
 * builds a payload record, clamps its size and timing values, and sends it either to one player or
 * to every player within 128 blocks of a point. On the client, the registered handlers queue each
 * decoded payload onto the main thread and pass it to SwordCutEffects or WaterDomainOverlay. Enums
 * travel as ordinals, and a stop request reuses CutEffect with its stop flag set and fixed minimal
 * geometry.
 */
package com.misaria.shared.vfx.network;

import com.misaria.feature.water.client.WaterDomainOverlay;
import com.misaria.shared.vfx.client.SwordCutEffects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SwordCutNetwork {
    /**
     * Only the ordinal crosses the wire. Reordering or inserting constants changes which integer
     * stands for each value on both sides.
     */
    public enum Profile {
        STRAIGHT
    }

    /**
     * Also sent as an ordinal. The helpers send WORLD with entity id -1, and send the other kinds
     * together with a real entity id.
     */
    public enum Attachment {
        WORLD,
        POSITION,
        YAW,
        YAW_PITCH
    }

    /**
     * When showAttached builds this record, start and end hold that method's relativeStart and
     * relativeEnd. The world-anchored helpers send absolute positions instead.
     */
    public record CutEffect(
            boolean stop,
            long nonce,
            int profile,
            Vec3 start,
            Vec3 end,
            float width,
            int lifetimeTicks,
            int argb,
            int attachedEntityId,
            int attachment
    ) implements CustomPacketPayload {
        public static final Type<CutEffect> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "misaria",
                "sword_cut_effect"
                               ));
        public static final StreamCodec<FriendlyByteBuf, CutEffect> STREAM_CODEC = CustomPacketPayload.codec(
                CutEffect::write,
                CutEffect::new
                                                                                                             );

        /**
         * Reads fields in exactly the order write emits them, so any field added or moved must
         * change both methods together. The argb colour is a fixed four-byte int, because packed
         * colours with the high alpha bit set are negative and a varint would spend five bytes on
         * them.
         */
        private CutEffect(FriendlyByteBuf buffer) {
            this(
                    buffer.readBoolean(),
                    buffer.readLong(),
                    buffer.readVarInt(),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readFloat(),
                    buffer.readVarInt(),
                    buffer.readInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt()
            );
        }

        /**
         * The order of these writes defines the wire format that the buffer constructor above
         * decodes.
         */
        private void write(FriendlyByteBuf buffer) {
            buffer.writeBoolean(stop);
            buffer.writeLong(nonce);
            buffer.writeVarInt(profile);
            buffer.writeDouble(start.x);
            buffer.writeDouble(start.y);
            buffer.writeDouble(start.z);
            buffer.writeDouble(end.x);
            buffer.writeDouble(end.y);
            buffer.writeDouble(end.z);
            buffer.writeFloat(width);
            buffer.writeVarInt(lifetimeTicks);
            buffer.writeInt(argb);
            buffer.writeVarInt(attachedEntityId);
            buffer.writeVarInt(attachment);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The nonce and active flag go through unchanged. durationTicks reaches this record already
     * clamped by overlay.
     */
    public record DomainOverlay(
            long nonce,
            boolean active,
            int durationTicks
    ) implements CustomPacketPayload {
        public static final Type<DomainOverlay> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "misaria",
                "water_domain_overlay"
                                                                 ));
        public static final StreamCodec<FriendlyByteBuf, DomainOverlay> STREAM_CODEC = CustomPacketPayload.codec(
                DomainOverlay::write,
                DomainOverlay::new
                                                                                                                 );

        private DomainOverlay(FriendlyByteBuf buffer) {
            this(buffer.readLong(), buffer.readBoolean(), buffer.readVarInt());
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeLong(nonce);
            buffer.writeBoolean(active);
            buffer.writeVarInt(durationTicks);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version string for this registrar. Both payloads are registered only
        // in the server-to-client direction, so a client cannot send them.
        event.registrar("1").playToClient(
                CutEffect.TYPE,
                CutEffect.STREAM_CODEC,
                SwordCutNetwork::handle
                                         );
        event.registrar("1").playToClient(
                DomainOverlay.TYPE,
                DomainOverlay.STREAM_CODEC,
                SwordCutNetwork::handleOverlay
                                         );
    }

    /**
     * profile is not null-checked and must be non-null, since its ordinal is read. Width and
     * lifetime are clamped before sending; for example, width 0.01 becomes 0.05 and lifetime 200
     * becomes 120. origin only selects the recipients and can differ from start and end.
     */
    public static void show(
            ServerLevel level,
            Vec3 origin,
            long nonce,
            Profile profile,
            Vec3 start,
            Vec3 end,
            float width,
            int lifetimeTicks,
            int argb
    ) {
        if (level == null || origin == null || start == null || end == null) {
            return;
        }
        // The null second argument excludes no player, so everyone within the 128-block radius of
        // origin receives the packet, including a nearby player who triggered it.
        PacketDistributor.sendToPlayersNear(
                level,
                null,
                origin.x,
                origin.y,
                origin.z,
                128.0D,
                new CutEffect(
                        false,
                        nonce,
                        profile.ordinal(),
                        start,
                        end,
                        Math.clamp(width, 0.05F, 64.0F),
                        Math.clamp(lifetimeTicks, 2, 120),
                        argb,
                        -1,
                        Attachment.WORLD.ordinal()
                ));
    }

    /**
     * Convenience overload that fixes the attachment kind to POSITION.
     */
    public static void showAttached(
            ServerLevel level,
            Entity entity,
            long nonce,
            Profile profile,
            Vec3 relativeStart,
            Vec3 relativeEnd,
            float width,
            int lifetimeTicks,
            int argb
    ) {
        showAttached(
                level,
                entity,
                nonce,
                profile,
                relativeStart,
                relativeEnd,
                width,
                lifetimeTicks,
                argb,
                Attachment.POSITION
                    );
    }

    /**
     * Recipients are chosen around the entity's position at send time. The entity's network id
     * travels with the packet so that the receiving side can look the entity up.
     */
    public static void showAttached(
            ServerLevel level,
            Entity entity,
            long nonce,
            Profile profile,
            Vec3 relativeStart,
            Vec3 relativeEnd,
            float width,
            int lifetimeTicks,
            int argb,
            Attachment attachment
    ) {
        if (level == null || entity == null || relativeStart == null || relativeEnd == null) {
            return;
        }
        PacketDistributor.sendToPlayersNear(
                level,
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                128.0D,
                new CutEffect(
                        false,
                        nonce,
                        profile.ordinal(),
                        relativeStart,
                        relativeEnd,
                        Math.clamp(width, 0.05F, 64.0F),
                        Math.clamp(lifetimeTicks, 2, 120),
                        argb,
                        entity.getId(),
                        attachment == null ? Attachment.POSITION.ordinal() : attachment.ordinal()
                ));
    }

    /**
     * Same clamping as show, but sends only to viewer, so other players see nothing.
     */
    public static void showTo(
            ServerPlayer viewer,
            long nonce,
            Profile profile,
            Vec3 start,
            Vec3 end,
            float width,
            int lifetimeTicks,
            int argb
    ) {
        if (viewer == null || start == null || end == null) {
            return;
        }
        PacketDistributor.sendToPlayer(
                viewer,
                new CutEffect(
                        false,
                        nonce,
                        profile.ordinal(),
                        start,
                        end,
                        Math.clamp(width, 0.05F, 64.0F),
                        Math.clamp(lifetimeTicks, 2, 120),
                        argb,
                        -1,
                        Attachment.WORLD.ordinal()
                ));
    }

    /**
     * Targets a single player. Apart from the stop flag and nonce, the fields are fixed at the
     * lower clamp bounds used elsewhere (width 0.05, lifetime 2), so the packet carries the same
     * value ranges as a normal effect.
     */
    public static void stopTo(ServerPlayer viewer, long nonce) {
        if (viewer == null) {
            return;
        }
        PacketDistributor.sendToPlayer(
                viewer,
                new CutEffect(
                        true,
                        nonce,
                        0,
                        Vec3.ZERO,
                        Vec3.ZERO,
                        0.05F,
                        2,
                        0,
                        -1,
                        Attachment.WORLD.ordinal()
                ));
    }

    /**
     * Broadcast form of stopTo. Recipients are those within 128 blocks of origin, and origin also
     * fills both endpoints.
     */
    public static void stop(ServerLevel level, Vec3 origin, long nonce) {
        if (level == null || origin == null) {
            return;
        }
        PacketDistributor.sendToPlayersNear(
                level,
                null,
                origin.x,
                origin.y,
                origin.z,
                128.0D,
                new CutEffect(
                        true,
                        nonce,
                        0,
                        origin,
                        origin,
                        0.05F,
                        2,
                        0,
                        -1,
                        Attachment.WORLD.ordinal()
                ));
    }

    /**
     * durationTicks is clamped to 0..40; for example, 100 becomes 40 and -5 becomes 0.
     */
    public static void overlay(ServerPlayer player, long nonce, boolean active, int durationTicks) {
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(
                player,
                new DomainOverlay(nonce, active, Math.clamp(durationTicks, 0, 40))
                                      );
    }

    /**
     * Payload handlers run on the network thread. enqueueWork defers the call to the client main
     * thread so that SwordCutEffects is touched only there.
     */
    private static void handle(CutEffect payload, IPayloadContext context) {
        context.enqueueWork(() -> SwordCutEffects.accept(payload));
    }

    private static void handleOverlay(DomainOverlay payload, IPayloadContext context) {
        // Same main-thread handoff as handle, for the overlay payload.
        context.enqueueWork(() -> WaterDomainOverlay.accept(payload));
    }

    /**
     * Private constructor, since the class only exposes static members.
     */
    private SwordCutNetwork() {
    }
}
