// Stand-in for the game's FloatTag: an NBT float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;
    private FloatTag(float data) { this.data = data; }
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    @Override public int sizeInBytes() { return 12; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeFloat(data); }
    @Override public long getAsLong() { return (long) data; }
    /**
     * Truncates toward zero, so -1.5f gives -1; the game floors here and in getAsShort and
     * getAsByte, giving -2.
     */
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return data + "f"; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof FloatTag t && Float.compare(data, t.data) == 0); }
    @Override public int hashCode() { return Float.hashCode(data); }
}
