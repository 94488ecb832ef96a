/*
 * A neutral mob effect whose only supplied trait is its colour.
 */
package com.misaria.feature.time.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TemporalTintEffect extends MobEffect {
    public TemporalTintEffect(int color) {
        super(MobEffectCategory.NEUTRAL, color);
    }
}
