// Stand-in for Tensura's AspectualMagics: its aspectual magics, registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.magic;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic.AspectualType;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public final class AspectualMagics {
    private AspectualMagics() {}

    public static final RegistrySupplier<AspectualMagic> CHAIN_EXPLOSION = aspectual("chain_explosion", AspectualType.FLAME);
    public static final RegistrySupplier<AspectualMagic> EXPLOSION = aspectual("explosion", AspectualType.FLAME);
    public static final RegistrySupplier<AspectualMagic> FIRE = aspectual("fire", AspectualType.FLAME);
    public static final RegistrySupplier<AspectualMagic> HEALING = aspectual("healing", AspectualType.RECOVERY);
    public static final RegistrySupplier<AspectualMagic> HEALING_RAIN = aspectual("healing_rain", AspectualType.RECOVERY);
    public static final RegistrySupplier<AspectualMagic> RECOVERY = aspectual("recovery", AspectualType.RECOVERY);
    public static final RegistrySupplier<AspectualMagic> FULL_RECOVERY = aspectual("full_recovery", AspectualType.RECOVERY);
    public static final RegistrySupplier<AspectualMagic> WATER = aspectual("water", AspectualType.WATER);
    public static final RegistrySupplier<AspectualMagic> WATER_CUTTER = aspectual("water_cutter", AspectualType.WATER);
    public static final RegistrySupplier<AspectualMagic> WATER_JAIL = aspectual("water_jail", AspectualType.WATER);

    private static RegistrySupplier<AspectualMagic> aspectual(String name, AspectualType type) {
        return register("aspectual/" + name, new AspectualMagic(type));
    }

    static <T extends ManasSkill> RegistrySupplier<T> register(String name, T magic) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        Registry.register(SkillRegistry.SKILLS, id, magic);
        return RegistrySupplier.of(id, () -> magic);
    }

    /** Loads this class, so every magic above is registered. */
    public static void init() {}
}
