// Stand-in for the game's WorldBorder: a square border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public double getCenterX() { return centerX; }

    public double getCenterZ() { return centerZ; }

    public double getSize() { return size; }

    public void setCenter(double x, double z) { centerX = x; centerZ = z; }

    /**
     * Only stores the value; the game's WorldBorder also tells its change listeners when the size
     * or the centre is set, and this stub keeps no listeners.
     */
    public void setSize(double size) { this.size = size; }

    public double getMinX() { return Math.max(centerX - size / 2, -2.9999984E7); }

    public double getMinZ() { return Math.max(centerZ - size / 2, -2.9999984E7); }

    public double getMaxX() { return Math.min(centerX + size / 2, 2.9999984E7); }

    public double getMaxZ() { return Math.min(centerZ + size / 2, 2.9999984E7); }

    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }

    public boolean isWithinBounds(AABB box) { return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ(); }
}
