// Stand-in for the game's ShortTag: an NBT short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;
    private ShortTag(short data) { this.data = data; }
    /**
     * The game reuses cached tags for small values; this stub always allocates, so two equal tags
     * are never ==.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }
    @Override public int sizeInBytes() { return 10; }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeShort(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return data + "s"; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ShortTag t && Short.compare(data, t.data) == 0); }
    @Override public int hashCode() { return Short.hashCode(data); }
}
