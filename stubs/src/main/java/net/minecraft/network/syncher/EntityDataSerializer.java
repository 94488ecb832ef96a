// Stand-in for the game's EntityDataSerializer: how a synced entity value is sent and copied.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    StreamCodec<? super FriendlyByteBuf, T> codec();

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    T copy(T value);

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super FriendlyByteBuf, T> codec) {
        return new EntityDataSerializer<>() {
            @Override public StreamCodec<? super FriendlyByteBuf, T> codec() { return codec; }
            @Override public T copy(T value) { return value; }
        };
    }
}
