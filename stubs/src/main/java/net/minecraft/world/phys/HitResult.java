// Stand-in for the game's HitResult: where a ray stopped and what it hit.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public double distanceTo(Entity entity) { return location.distanceToSqr(entity.getX(), entity.getY(), entity.getZ()); }

    public abstract Type getType();

    public Vec3 getLocation() { return location; }

    public enum Type { MISS, BLOCK, ENTITY }
}
