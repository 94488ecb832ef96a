// Stand-in for Tensura's BeastTransformationEffect: the Beast Transformation effect.
package io.github.manasmods.tensura.effect.ability;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class BeastTransformationEffect extends TensuraMobEffect {
    public BeastTransformationEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /** One tick of the transformation; true keeps the effect on. */
    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
