// Stand-in for Tensura's UniqueSkills: its unique skills, registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.ability.skill.unique.GreatSageSkill;

public final class UniqueSkills {
    private UniqueSkills() {}

    public static final RegistrySupplier<GreatSageSkill> GREAT_SAGE = CommonSkills.register("great_sage", new GreatSageSkill());

    /** Loads this class, so every skill above is registered. */
    public static void init() {}
}
