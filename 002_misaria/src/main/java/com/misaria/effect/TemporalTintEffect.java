/*
 * A neutral mob effect with no behaviour of its own, colored by its caller.
 */
package com.misaria.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TemporalTintEffect extends MobEffect {
    public TemporalTintEffect(int color) {
        super(MobEffectCategory.NEUTRAL, color);
    }
}
