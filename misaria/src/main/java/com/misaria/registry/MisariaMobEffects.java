/*
 * Registers one anti-regeneration effect and two tint effects built from the same class.
 */
package com.misaria.registry;

import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.feature.time.effect.TemporalTintEffect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MisariaMobEffects {
    public static final DeferredRegister<MobEffect> REGISTER =
            DeferredRegister.create(BuiltInRegistries.MOB_EFFECT, "misaria");

    public static final DeferredHolder<MobEffect, AntiRegenerationEffect> ANTI_REGENERATION =
            REGISTER.register("anti_regeneration", AntiRegenerationEffect::new);

    /**
     * The two tint entries differ only in the integer passed to TemporalTintEffect, so each ID
     * gets its own instance and registry entry.
     */
    public static final DeferredHolder<MobEffect, TemporalTintEffect> TIME_STOP_TINT =
            REGISTER.register("time_stop_tint", () -> new TemporalTintEffect(0x78E8B2));
    public static final DeferredHolder<MobEffect, TemporalTintEffect> LONGSWORD_TINT =
            REGISTER.register("longsword_tint", () -> new TemporalTintEffect(0xA56BE8));

    private MisariaMobEffects() {}
}
