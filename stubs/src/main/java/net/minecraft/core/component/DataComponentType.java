// Stand-in for the game's DataComponentType: the type of one item data component, with how it is saved and sent.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    /** Saves a value as NBT, or null when the type is not persistent (stands in for the game's Codec). */
    Tag encode(T value);
    /** Reads a value saved by encode, or null when the type is not persistent. */
    T decode(Tag tag);
    boolean isTransient();
    StreamCodec<? super FriendlyByteBuf, T> streamCodec();

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private Function<T, Tag> encoder;
        private Function<Tag, T> decoder;
        private StreamCodec<? super FriendlyByteBuf, T> streamCodec;

        /** This stand-in's form of persistent(codec): functions to and from NBT. */
        public Builder<T> persistent(Function<T, Tag> encoder, Function<Tag, T> decoder) {
            this.encoder = encoder;
            this.decoder = decoder;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super FriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() {
            Function<T, Tag> enc = encoder;
            Function<Tag, T> dec = decoder;
            StreamCodec<? super FriendlyByteBuf, T> stream = streamCodec;
            return new DataComponentType<>() {
                @Override public Tag encode(T value) { return enc == null ? null : enc.apply(value); }
                @Override public T decode(Tag tag) { return dec == null ? null : dec.apply(tag); }
                @Override public boolean isTransient() { return enc == null; }
                @Override public StreamCodec<? super FriendlyByteBuf, T> streamCodec() { return stream; }
                @Override public String toString() {
                    var id = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                    return id == null ? "[unregistered component]" : id.toString();
                }
            };
        }
    }
}
