/*
 * Chooses an aura mode from the skills an entity holds: Laplace gives the fixed Magic God mode,
 * any one of the six listed skills gives ZERO, and anything else gives NONE. Laplace is checked
 * first, so it wins when an entity also holds a zero-aura skill.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.registry.MisariaSkills;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;

/** Laplace fixes the aura; the other factor carriers and Quagmire zero it. */
public final class LaplaceAuraPolicy {
    public static final double MAGIC_GOD_AURA = 10_000.0D;

    public enum Mode {
        NONE,
        ZERO,
        FIXED_MAGIC_GOD
    }

    public static Mode resolve(LivingEntity entity) {
        if (SkillUtils.hasSkill(entity, MisariaSkills.LAPLACE.get())) {
            return Mode.FIXED_MAGIC_GOD;
        }
        boolean zero = SkillUtils.hasSkill(entity, MisariaSkills.QUAGMIRE.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.EDUCATION_GOD.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.ORIGINATOR.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.TECHNIQUE_GOD.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.DEMONIC_SOUL.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.DEMON_GOD.get());
        return zero ? Mode.ZERO : Mode.NONE;
    }

    public static Mode resolve(boolean magicGod, boolean zeroAuraCarrier) {
        // Keeps the same priority as the entity overload, for callers that already know both
        // flags.
        return magicGod ? Mode.FIXED_MAGIC_GOD : zeroAuraCarrier ? Mode.ZERO : Mode.NONE;
    }

    private LaplaceAuraPolicy() {
    }
}
