/*
 * Offers registration, living-tick and logout entry points that do nothing, so calling them has no
 * effect.
 */
package com.misaria.event;

import net.minecraft.world.entity.LivingEntity;

public final class TechniqueProgressionHooks {
    public static void register() {
        // Intentionally empty.
    }

    public static void onLivingTick(LivingEntity entity) {
        // Intentionally empty.
    }

    public static void onLogout(LivingEntity entity) {
        // Intentionally empty.
    }

    private TechniqueProgressionHooks() {
    }
}
