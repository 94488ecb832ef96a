// Stand-in for Tensura's CommonSkills: its common skills, registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public final class CommonSkills {
    private CommonSkills() {}

    public static final RegistrySupplier<SelfRegenerationSkill> SELF_REGENERATION = register("self_regeneration", new SelfRegenerationSkill());

    static <T extends ManasSkill> RegistrySupplier<T> register(String name, T skill) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        Registry.register(SkillRegistry.SKILLS, id, skill);
        return RegistrySupplier.of(id, () -> skill);
    }

    /** Loads this class, so every skill above is registered. */
    public static void init() {}
}
