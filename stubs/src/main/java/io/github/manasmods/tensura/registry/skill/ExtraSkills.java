// Stand-in for Tensura's ExtraSkills: its extra skills, registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.InfiniteRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.extra.UltraspeedRegenerationSkill;

public final class ExtraSkills {
    private ExtraSkills() {}

    public static final RegistrySupplier<Skill> FLAME_MANIPULATION = extra("flame_manipulation");
    public static final RegistrySupplier<Skill> GRAVITY_MANIPULATION = extra("gravity_manipulation");
    public static final RegistrySupplier<InfiniteRegenerationSkill> INFINITE_REGENERATION =
            CommonSkills.register("infinite_regeneration", new InfiniteRegenerationSkill());
    public static final RegistrySupplier<Skill> LAW_MANIPULATION = extra("law_manipulation");
    public static final RegistrySupplier<Skill> MAGIC_SENSE = extra("magic_sense");
    public static final RegistrySupplier<Skill> MULTILAYER_BARRIER = extra("multilayer_barrier");
    public static final RegistrySupplier<UltraspeedRegenerationSkill> ULTRASPEED_REGENERATION =
            CommonSkills.register("ultraspeed_regeneration", new UltraspeedRegenerationSkill());
    public static final RegistrySupplier<Skill> UNIVERSAL_PERCEPTION = extra("universal_perception");
    public static final RegistrySupplier<Skill> WATER_MANIPULATION = extra("water_manipulation");

    private static RegistrySupplier<Skill> extra(String name) {
        return CommonSkills.register(name, new Skill(Skill.SkillType.EXTRA));
    }

    /** Loads this class, so every skill above is registered. */
    public static void init() {}
}
