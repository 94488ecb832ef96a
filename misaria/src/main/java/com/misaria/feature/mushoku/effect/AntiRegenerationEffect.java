/*
 * A harmful mob effect that tells the progress events when it starts on an entity, with a static
 * check for whether an entity carries the registered instance.
 */
package com.misaria.feature.mushoku.effect;

import com.misaria.platform.event.MisariaProgressEvents;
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
        // The base start logic runs first, then anti-regeneration tracking begins for this entity.
        MisariaProgressEvents.beginAntiRegeneration(entity);
    }

    public static boolean isActive(LivingEntity entity) {
        // This checks the registry entry rather than this instance, so static callers need no
        // reference to the effect.
        return entity.hasEffect(MisariaMobEffects.ANTI_REGENERATION);
    }
}
