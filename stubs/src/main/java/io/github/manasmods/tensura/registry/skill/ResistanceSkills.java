// Stand-in for Tensura's ResistanceSkills: its resistance and nullification skills, registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill.ResistType;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

public final class ResistanceSkills {
    private ResistanceSkills() {}

    private static final List<Holder<MobEffect>> ABNORMAL_CONDITIONS = List.of(
            TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
            TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
            TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
            MobEffects.POISON, MobEffects.CONFUSION, MobEffects.BLINDNESS, MobEffects.WEAKNESS);

    public static final RegistrySupplier<ResistSkill> ABNORMAL_CONDITION_RESISTANCE = resist("abnormal_condition_resistance", ResistType.RESISTANCE, ABNORMAL_CONDITIONS);
    public static final RegistrySupplier<ResistSkill> ABNORMAL_CONDITION_NULLIFICATION = resist("abnormal_condition_nullification", ResistType.NULLIFICATION, ABNORMAL_CONDITIONS);
    public static final RegistrySupplier<ResistSkill> COLD_RESISTANCE = resist("cold_resistance", ResistType.RESISTANCE, List.of());
    public static final RegistrySupplier<ResistSkill> HEAT_RESISTANCE = resist("heat_resistance", ResistType.RESISTANCE, List.of());
    public static final RegistrySupplier<ResistSkill> DARKNESS_ATTACK_RESISTANCE = resist("darkness_attack_resistance", ResistType.RESISTANCE, List.of());
    public static final RegistrySupplier<ResistSkill> GRAVITY_ATTACK_RESISTANCE = resist("gravity_attack_resistance", ResistType.RESISTANCE, List.of());
    public static final RegistrySupplier<ResistSkill> GRAVITY_ATTACK_NULLIFICATION = resist("gravity_attack_nullification", ResistType.NULLIFICATION, List.of());
    public static final RegistrySupplier<ResistSkill> HOLY_ATTACK_RESISTANCE = resist("holy_attack_resistance", ResistType.RESISTANCE, List.of());
    public static final RegistrySupplier<ResistSkill> HOLY_ATTACK_NULLIFICATION = resist("holy_attack_nullification", ResistType.NULLIFICATION, List.of());
    public static final RegistrySupplier<ResistSkill> MAGIC_RESISTANCE = resist("magic_resistance", ResistType.RESISTANCE, List.of());
    public static final RegistrySupplier<ResistSkill> MAGIC_NULLIFICATION = resist("magic_nullification", ResistType.NULLIFICATION, List.of());
    public static final RegistrySupplier<ResistSkill> PAIN_NULLIFICATION = resist("pain_nullification", ResistType.NULLIFICATION, List.of());
    public static final RegistrySupplier<ResistSkill> PARALYSIS_RESISTANCE = resist("paralysis_resistance", ResistType.RESISTANCE,
            List.of(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)));
    public static final RegistrySupplier<ResistSkill> PHYSICAL_ATTACK_RESISTANCE = resist("physical_attack_resistance", ResistType.RESISTANCE, List.of());
    public static final RegistrySupplier<ResistSkill> PHYSICAL_ATTACK_NULLIFICATION = resist("physical_attack_nullification", ResistType.NULLIFICATION, List.of());
    public static final RegistrySupplier<ResistSkill> POISON_RESISTANCE = resist("poison_resistance", ResistType.RESISTANCE, List.of(MobEffects.POISON));
    public static final RegistrySupplier<ResistSkill> SPATIAL_ATTACK_NULLIFICATION = resist("spatial_attack_nullification", ResistType.NULLIFICATION, List.of());
    public static final RegistrySupplier<ResistSkill> SPIRITUAL_ATTACK_RESISTANCE = resist("spiritual_attack_resistance", ResistType.RESISTANCE, List.of());
    public static final RegistrySupplier<ResistSkill> SPIRITUAL_ATTACK_NULLIFICATION = resist("spiritual_attack_nullification", ResistType.NULLIFICATION, List.of());
    public static final RegistrySupplier<ResistSkill> WATER_ATTACK_NULLIFICATION = resist("water_attack_nullification", ResistType.NULLIFICATION, List.of());

    private static RegistrySupplier<ResistSkill> resist(String name, ResistType type, List<Holder<MobEffect>> effects) {
        return CommonSkills.register(name, new ResistSkill(type, effects));
    }

    /** Loads this class, so every skill above is registered. */
    public static void init() {}
}
