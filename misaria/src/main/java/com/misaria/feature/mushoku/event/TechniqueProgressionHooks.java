/*
 * Static hooks for registration, living ticks and logout, each with an empty body, so calls to
 * them do nothing.
 */
package com.misaria.feature.mushoku.event;

import net.minecraft.world.entity.LivingEntity;

public final class TechniqueProgressionHooks {
    private TechniqueProgressionHooks() {
    }

    public static void register() {
    }

    public static void onLivingTick(LivingEntity entity) {
    }

    public static void onLogout(LivingEntity entity) {
    }
}
