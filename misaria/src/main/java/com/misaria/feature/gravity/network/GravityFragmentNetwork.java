/*
 * Carries batches of block fragments, tied to a sphere entity, from the server to every player
 * tracking that entity, where GravityFragmentEffects consumes them. On the wire a batch is the
 * entity id, duration and fragment count as varints, followed by each fragment's packed long
 * position and varint block state id. The reader takes at most 64 fragments from a batch.
 */
package com.misaria.feature.gravity.network;

import com.misaria.feature.gravity.client.GravityFragmentEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class GravityFragmentNetwork {
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToClient(FragmentBatch.TYPE, FragmentBatch.STREAM_CODEC, GravityFragmentNetwork::handle);
    }

    public static void send(Entity sphere, List<Fragment> fragments, int durationTicks) {
        // Null or empty input sends nothing, so clients never receive an empty batch.
        if (sphere == null || fragments == null || fragments.isEmpty()) return;
        // Duration is clamped to 4..80 ticks, so 100 becomes 80 and 0 becomes 4.
        PacketDistributor.sendToPlayersTrackingEntity(sphere,
                new FragmentBatch(sphere.getId(), Math.clamp(durationTicks, 4, 80), fragments));
    }

    private static void handle(FragmentBatch payload, IPayloadContext context) {
        // enqueueWork defers the effect to the client's main thread instead of running it on the
        // network thread.
        context.enqueueWork(() -> GravityFragmentEffects.accept(payload));
    }

    /**
     * One block to show: its position packed into a long and the numeric id of its block state.
     */
    public record Fragment(long position, int blockStateId) {
    }

    public record FragmentBatch(int sphereEntityId, int durationTicks, List<Fragment> fragments)
            implements CustomPacketPayload {
        public static final Type<FragmentBatch> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("misaria", "planetary_fragment_batch"));
        public static final StreamCodec<FriendlyByteBuf, FragmentBatch> STREAM_CODEC =
                CustomPacketPayload.codec(FragmentBatch::write, FragmentBatch::new);

        private FragmentBatch(FriendlyByteBuf buffer) {
            this(buffer.readVarInt(), buffer.readVarInt(), readFragments(buffer));
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(sphereEntityId);
            buffer.writeVarInt(durationTicks);
            // The count comes before the entries so readFragments knows how many pairs follow.
            buffer.writeVarInt(fragments.size());
            for (Fragment fragment : fragments) {
                buffer.writeLong(fragment.position());
                buffer.writeVarInt(fragment.blockStateId());
            }
        }

        private static List<Fragment> readFragments(FriendlyByteBuf buffer) {
            // Negative counts become 0 and counts above 64 become 64.
            int count = Math.clamp(buffer.readVarInt(), 0, 64);
            List<Fragment> result = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                result.add(new Fragment(buffer.readLong(), buffer.readVarInt()));
            }
            // Returns an unmodifiable copy.
            return List.copyOf(result);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private GravityFragmentNetwork() {
    }
}
