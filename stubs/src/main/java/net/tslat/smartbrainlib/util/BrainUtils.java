// Stand-in for SmartBrainLib's BrainUtils: reads and writes a mob's attack target memory.
package net.tslat.smartbrainlib.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class BrainUtils {
    private BrainUtils() {}

    /** The entity's attack target: a mob's target, nothing for other entities. */
    public static LivingEntity getTargetOfEntity(LivingEntity entity) {
        return entity instanceof Mob mob ? mob.getTarget() : null;
    }

    /** The entity's attack target, or the fallback when it has none. */
    public static LivingEntity getTargetOfEntity(LivingEntity entity, LivingEntity fallback) {
        LivingEntity target = getTargetOfEntity(entity);
        return target != null ? target : fallback;
    }

    public static void setTargetOfEntity(LivingEntity entity, LivingEntity target) {
        if (entity instanceof Mob mob) mob.setTarget(target);
    }
}
