// Stand-in for NeoForge's EntityTeleportEvent: an entity is about to teleport to a target position; cancel to stop it.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Only the teleport-command case is nested here, while NeoForge's class also has subclasses for
 * ender pearls, chorus fruit and other teleport sources.
 */
public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    protected double targetX;
    protected double targetY;
    protected double targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() { return targetX; }

    public void setTargetX(double targetX) { this.targetX = targetX; }

    public double getTargetY() { return targetY; }

    public void setTargetY(double targetY) { this.targetY = targetY; }

    public double getTargetZ() { return targetZ; }

    public void setTargetZ(double targetZ) { this.targetZ = targetZ; }

    public Vec3 getTarget() { return new Vec3(targetX, targetY, targetZ); }

    public double getPrevX() { return getEntity().getX(); }

    public double getPrevY() { return getEntity().getY(); }

    public double getPrevZ() { return getEntity().getZ(); }

    public Vec3 getPrev() { return getEntity().position(); }

    /** The teleport command moves an entity. */
    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, double targetX, double targetY, double targetZ) { super(entity, targetX, targetY, targetZ); }
    }
}
