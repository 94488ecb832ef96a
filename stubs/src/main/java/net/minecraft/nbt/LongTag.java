// Stand-in for the game's LongTag: an NBT long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long data;
    private LongTag(long data) { this.data = data; }
    /**
     * Allocates a new tag on each call, whereas the game returns cached instances for small
     * values.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }
    @Override public int sizeInBytes() { return 16; }
    @Override public byte getId() { return TAG_LONG; }
    @Override public LongTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeLong(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return data + "L"; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof LongTag t && Long.compare(data, t.data) == 0); }
    @Override public int hashCode() { return Long.hashCode(data); }
}
