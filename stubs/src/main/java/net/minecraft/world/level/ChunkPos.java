// Stand-in for the game's ChunkPos: a 16x16 column's coordinates.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public long toLong() { return (long) x & 4294967295L | ((long) z & 4294967295L) << 32; }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    /**
     * Simpler than the game's mixing hash, so hash-ordered collections iterate differently.
     */
    @Override public int hashCode() { return 31 * x + z; }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
