/*
 * A harmful mob effect that starts anti-regeneration tracking in the progress events when first
 * applied. isActive lets other code test an entity for the registered effect.
 */
package com.misaria.effect;

import com.misaria.event.MisariaProgressEvents;
import com.misaria.registry.MisariaMobEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class AntiRegenerationEffect extends MobEffect {
    public AntiRegenerationEffect() {
        super(MobEffectCategory.HARMFUL, 0x351143);
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        super.onEffectStarted(entity, amplifier);
        MisariaProgressEvents.beginAntiRegeneration(entity);
    }

    public static boolean isActive(LivingEntity entity) {
        return entity.hasEffect(MisariaMobEffects.ANTI_REGENERATION);
    }
}
