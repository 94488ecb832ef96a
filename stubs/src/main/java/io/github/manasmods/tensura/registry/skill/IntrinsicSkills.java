// Stand-in for Tensura's IntrinsicSkills: its intrinsic skills, registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.ability.skill.Skill;

public final class IntrinsicSkills {
    private IntrinsicSkills() {}

    public static final RegistrySupplier<Skill> DIVINE_KI_RELEASE = intrinsic("divine_ki_release");
    public static final RegistrySupplier<Skill> DRAGON_EAR = intrinsic("dragon_ear");
    public static final RegistrySupplier<Skill> DRAGON_EYE = intrinsic("dragon_eye");
    public static final RegistrySupplier<Skill> DRAGON_MODE = intrinsic("dragon_mode");
    public static final RegistrySupplier<Skill> DRAGON_SKIN = intrinsic("dragon_skin");
    public static final RegistrySupplier<Skill> WATER_BREATHING = intrinsic("water_breathing");

    private static RegistrySupplier<Skill> intrinsic(String name) {
        return CommonSkills.register(name, new Skill(Skill.SkillType.INTRINSIC));
    }

    /** Loads this class, so every skill above is registered. */
    public static void init() {}
}
