// Stand-in for the game's PathNavigation: where a mob is walking to, and how fast.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 targetPos;
    private double speedModifier;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetPos = new Vec3(x, y, z);
        this.speedModifier = speed;
        // Always true with no path search; the game's PathNavigation builds a path and returns
        // false when none is found, while here tick walks straight through terrain.
        return true;
    }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public void stop() { targetPos = null; }
    public boolean isDone() { return targetPos == null; }
    public boolean isInProgress() { return targetPos != null; }
    public Vec3 getTargetPos() { return targetPos; }
    public double getSpeedModifier() { return speedModifier; }
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }

    /** Plain walking: steps the mob straight toward its target and stops when there. */
    public void tick() {
        if (targetPos == null) return;
        Vec3 offset = targetPos.subtract(mob.position());
        double step = mob.getSpeed() > 0 ? mob.getSpeed() : 0.1 * speedModifier;
        if (offset.lengthSqr() <= step * step) { mob.setPos(targetPos); stop(); return; }
        mob.setPos(mob.position().add(offset.normalize().scale(step)));
    }
}
