// Stand-in for Tensura's SpiritualMagics: its spiritual magics, registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.magic;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.ability.magic.Magic;

public final class SpiritualMagics {
    private SpiritualMagics() {}

    public static final RegistrySupplier<Magic> LIGHT = spiritual("light");
    public static final RegistrySupplier<Magic> MEGIDDO = spiritual("megiddo");
    public static final RegistrySupplier<Magic> SOLAR_BEAM = spiritual("solar_beam");
    public static final RegistrySupplier<Magic> WATER = spiritual("water");
    public static final RegistrySupplier<Magic> WATER_CUTTER = spiritual("water_cutter");

    private static RegistrySupplier<Magic> spiritual(String name) {
        return AspectualMagics.register("spiritual/" + name, new Magic(Magic.MagicType.SPIRITUAL));
    }

    /** Loads this class, so every magic above is registered. */
    public static void init() {}
}
