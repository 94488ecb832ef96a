/*
 * Finds which golden-body skill instance an entity has learned and turns it into the answers other
 * code asks for: healing, magic blocking, armor state and heavy impact pose. Every query goes
 * through find, which scans the learned skills on each call, so nothing is cached between calls.
 * Armor, magic and crowd-control checks consult only the Fighting God tier, while healing and pose
 * progress accept either tier.
 */
package com.misaria.feature.mushoku.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.LivingEntity;

public final class FightingGodHooks {
    /** Prefers the Fighting God tier and falls back to Golden Shell. */
    public static ManasSkillInstance findGoldenBody(LivingEntity entity) {
        // Fighting God is checked first, so an entity that holds both tiers is treated as the
        // higher one.
        ManasSkillInstance ultimate = find(entity, FightingGodSkill.class);
        return ultimate != null ? ultimate : find(entity, GoldenShellSkill.class);
    }

    /** The Fighting God tier alone. */
    public static ManasSkillInstance findFightingGod(LivingEntity entity) {
        return find(entity, FightingGodSkill.class);
    }

    /**
     * Healing adjusted by the golden body; the Fighting God tier further scales it
     * by its body stage output.
     */
    public static float modifyHealing(LivingEntity entity, float amount) {
        ManasSkillInstance body = findGoldenBody(entity);
        if (body == null) {
            return amount;
        }
        // Both tiers get the Golden Shell adjustment; the stage multiplier below is applied on top
        // of it only when the instance found is Fighting God.
        float healed = GoldenShellSkill.modifyHealing(body, entity, amount);
        if (body.getSkill() instanceof FightingGodSkill) {
            healed *= FightingGodSkill.bodyStageOutput(body);
        }
        return healed;
    }

    public static boolean blocksMagic(LivingEntity entity) {
        ManasSkillInstance skill = findFightingGod(entity);
        return skill != null && FightingGodSkill.blocksMagic(skill);
    }

    public static boolean hasActiveGoldenArmor(LivingEntity entity) {
        return isGoldenArmorActive(findFightingGod(entity));
    }

    public static boolean hasActiveImmortalArmor(LivingEntity entity) {
        // Delegates unchanged, so both names always give the same answer.
        return hasActiveGoldenArmor(entity);
    }

    private static boolean isGoldenArmorActive(ManasSkillInstance instance) {
        return instance != null && FightingGodSkill.isGoldenArmorActive(instance);
    }

    public static boolean blocksCrowdControl(LivingEntity entity) {
        ManasSkillInstance skill = findFightingGod(entity);
        return isGoldenArmorActive(skill);
    }

    public static boolean rendersGoldenArmor(LivingEntity entity) {
        ManasSkillInstance skill = findFightingGod(entity);
        return skill != null && FightingGodSkill.isGoldenArmorActive(skill);
    }

    /**
     * Progress from the heavy impact wind-up start to the impact tick, clamped to [0, 1].
     */
    public static float heavyImpactPoseProgress(LivingEntity entity) {
        ManasSkillInstance body = findGoldenBody(entity);
        if (body == null) {
            return 0;
        }
        long start = body.getOrCreateTag().getLong("misaria_heavy_impact_started");
        long impact = body.getOrCreateTag().getLong("misaria_heavy_impact_at");
        // A start of zero or less means no wind-up is recorded. An impact at or before the start
        // would give a zero or negative span, so both cases return 0 instead of dividing.
        if (start <= 0 || impact <= start) {
            return 0;
        }
        // Example: start 100, impact 120 and game time 110 give 10 / 20 = 0.5. At time 130 the raw
        // 1.5 clamps to 1, and before the start a negative value clamps to 0.
        double progress = (entity.level().getGameTime() - start) / (double) (impact - start);
        return (float) Math.max(0, Math.min(1, progress));
    }

    private static ManasSkillInstance find(LivingEntity entity, Class<?> type) {
        // Returns the first learned skill whose skill object is an instance of the given class,
        // subclasses included, or null when none matches.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(instance -> type.isInstance(instance.getSkill()))
                .findFirst()
                .orElse(null);
    }

    private FightingGodHooks() {
    }
}
