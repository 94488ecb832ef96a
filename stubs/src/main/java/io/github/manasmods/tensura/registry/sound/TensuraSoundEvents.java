// Stand-in for Tensura's TensuraSoundEvents: its sound events, registered in the game's sound registry.
package io.github.manasmods.tensura.registry.sound;

import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class TensuraSoundEvents {
    private TensuraSoundEvents() {}

    public static final RegistrySupplier<SoundEvent> BARRIER_BREAK = register("barrier_break");
    public static final RegistrySupplier<SoundEvent> BUFF_ACTIVATE = register("buff_activate");
    public static final RegistrySupplier<SoundEvent> BUFF_DEACTIVATE = register("buff_deactivate");
    public static final RegistrySupplier<SoundEvent> CAST_DARK = register("cast_dark");
    public static final RegistrySupplier<SoundEvent> CAST_EARTH = register("cast_earth");
    public static final RegistrySupplier<SoundEvent> CAST_FIRE = register("cast_fire");
    public static final RegistrySupplier<SoundEvent> CAST_LIGHT = register("cast_light");
    public static final RegistrySupplier<SoundEvent> CAST_SPACE = register("cast_space");
    public static final RegistrySupplier<SoundEvent> COERCION = register("coercion");
    public static final RegistrySupplier<SoundEvent> DEBUFF_ACTIVATE = register("debuff_activate");
    public static final RegistrySupplier<SoundEvent> DEFENCE_ACTIVATE = register("defence_activate");
    public static final RegistrySupplier<SoundEvent> DEFENCE_DEACTIVATE = register("defence_deactivate");
    public static final RegistrySupplier<SoundEvent> DISINTEGRATION = register("disintegration");
    public static final RegistrySupplier<SoundEvent> GENERIC_CAST = register("generic_cast");
    public static final RegistrySupplier<SoundEvent> GENERIC_CAST_FAIL = register("generic_cast_fail");
    public static final RegistrySupplier<SoundEvent> GENERIC_HEAL = register("generic_heal");
    public static final RegistrySupplier<SoundEvent> GENERIC_SPLIT = register("generic_split");
    public static final RegistrySupplier<SoundEvent> HAKI_START = register("haki_start");
    public static final RegistrySupplier<SoundEvent> REFLECTION = register("reflection");
    public static final RegistrySupplier<SoundEvent> TRANSFORM_BEAST = register("transform_beast");

    private static RegistrySupplier<SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        SoundEvent sound = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        return RegistrySupplier.of(id, () -> sound);
    }

    /** Loads this class, so every sound above is registered. */
    public static void init() {}
}
