// Stand-in for Tensura's SubordinateHelper: orders given to an owned subordinate (stay, follow, wander, attack, stop attacking).
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

public final class SubordinateHelper {
    public static final String BEHAVIOUR = "SubordinateBehaviour";

    private SubordinateHelper() {}

    public static void setStay(LivingEntity entity) { order(entity, "stay", true, false); }

    public static void setFollow(LivingEntity entity) { order(entity, "follow", false, false); }

    public static void setWander(LivingEntity entity) { order(entity, "wander", false, true); }

    public static void setAggressive(LivingEntity entity) {
        if (entity instanceof Mob mob) mob.setAggressive(true);
        entity.getPersistentData().putString(BEHAVIOUR, "aggressive");
    }

    public static void removeTarget(LivingEntity entity) {
        if (entity instanceof Mob mob) mob.setTarget(null);
    }

    private static void order(LivingEntity entity, String behaviour, boolean sit, boolean wander) {
        if (entity instanceof TamableAnimal tamable) tamable.setOrderedToSit(sit);
        if (entity instanceof CloneEntity clone) clone.setWandering(wander);
        entity.getPersistentData().putString(BEHAVIOUR, behaviour);
    }
}
