/*
 * Answers questions about the Fighting God and Golden Shell skills an entity has learned, for code
 * elsewhere. Each query scans the entity's learned skills through find, which returns the first
 * match or null. It then hands off to static checks on the skill classes. When no matching skill
 * is found, the query gives a neutral answer: healing unchanged, false, or zero progress.
 * findGoldenBody prefers a Fighting God instance and falls back to Golden Shell, so the healing
 * and pose queries work with either skill.
 */
package com.misaria.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.LivingEntity;

public final class FightingGodHooks {
    private FightingGodHooks() {}

    /**
     * FightingGodSkill is searched first, so an entity holding both skills is treated as the
     * Fighting God holder.
     */
    public static ManasSkillInstance findGoldenBody(LivingEntity entity) {
        ManasSkillInstance ultimate = find(entity, FightingGodSkill.class);
        return ultimate != null ? ultimate : find(entity, GoldenShellSkill.class);
    }

    public static ManasSkillInstance findFightingGod(LivingEntity entity) {
        return find(entity, FightingGodSkill.class);
    }

    public static float modifyHealing(LivingEntity entity, float amount) {
        ManasSkillInstance body = findGoldenBody(entity);
        if (body == null) return amount;
        float result = GoldenShellSkill.modifyHealing(body, entity, amount);
        // Both skills apply the Golden Shell healing rule. Only a Fighting God instance then
        // multiplies that result by its body stage output.
        return body.getSkill() instanceof FightingGodSkill ? result * FightingGodSkill.bodyStageOutput(body) : result;
    }

    public static boolean blocksMagic(LivingEntity entity) {
        ManasSkillInstance skill = findFightingGod(entity);
        return skill != null && FightingGodSkill.blocksMagic(skill);
    }

    public static boolean hasActiveGoldenArmor(LivingEntity entity) {
        return isGoldenArmorActive(findFightingGod(entity));
    }

    public static boolean hasActiveImmortalArmor(LivingEntity entity) {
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

    public static float heavyImpactPoseProgress(LivingEntity entity) {
        ManasSkillInstance body = findGoldenBody(entity);
        if (body == null) return 0.0F;
        // Progress is the fraction of the way the current game time lies between the stored start
        // and impact ticks, clamped to 0..1. For example, start 100, impact 120 and now 110 gives
        // 10 / 20 = 0.5.
        long started = body.getOrCreateTag().getLong("misaria_heavy_impact_started");
        long impact = body.getOrCreateTag().getLong("misaria_heavy_impact_at");
        // A missing start tick (0) or an impact tick not after the start returns 0, which also
        // avoids dividing by zero or by a negative span.
        if (started <= 0 || impact <= started) return 0.0F;
        double progress = (entity.level().getGameTime() - started) / (double) (impact - started);
        return (float) Math.max(0.0, Math.min(1.0, progress));
    }

    /**
     * Matches with isInstance, so subclasses of type match too. The first match in stream order
     * wins, and null means the entity has learned no such skill.
     */
    private static ManasSkillInstance find(LivingEntity entity, Class<?> type) {
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(instance -> type.isInstance(instance.getSkill()))
                .findFirst()
                .orElse(null);
    }
}
