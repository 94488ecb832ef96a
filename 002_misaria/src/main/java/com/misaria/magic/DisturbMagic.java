/*
 * Casts a counter-spell that cancels a targeted magic formula, either a magic circle or a released
 * projectile. Cost and casting time switch to the time-magic config values when the targeted
 * formula's skill is a time magic. The target is resolved anew on every cost, cast-time and
 * release call, so it follows wherever the caster is aiming. On release, the formula is suppressed
 * via TechniqueGodSkill and discarded with its parent circle, and its living owner receives
 * anti-magic.
 */
package com.misaria.magic;

import com.misaria.config.MisariaMagicRaceConfig;
import com.misaria.skill.TechniqueGodSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class DisturbMagic extends MushokuAspectualMagic {
    public DisturbMagic() {
        super(AspectualMagic.AspectualType.MISC, MagicCircleVariant.MISC, "textures/magic/aspectual/anti_magic_area.png");
    }

    @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.disturb.ep.get(); }
    /**
     * This is the non-time tick count; getCastingTime below chooses between it and the time
     * variant.
     */
    @Override protected int configuredCastTicks() { return MisariaMagicRaceConfig.VALUES.disturb.castTicks.get(); }
    @Override protected double configuredCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // With no target, or a target that has no skill, the normal cost applies.
        TensuraProjectile target = targetedFormula(entity);
        return target != null && target.getSkill() != null && TimeMagics.isTimeMagic(target.getSkill().getSkill())
                ? MisariaMagicRaceConfig.VALUES.disturb.timeCost.get()
                : MisariaMagicRaceConfig.VALUES.disturb.cost.get();
    }
    @Override public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        TensuraProjectile target = targetedFormula(entity);
        int ticks = target != null && target.getSkill() != null && TimeMagics.isTimeMagic(target.getSkill().getSkill())
                ? MisariaMagicRaceConfig.VALUES.disturb.timeCastTicks.get()
                : MisariaMagicRaceConfig.VALUES.disturb.castTicks.get();
        // Both tick variants pass through the inherited overload with false.
        return getCastingTime(instance, entity, ticks, false);
    }

    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        TensuraProjectile formula = targetedFormula(entity);
        // Both the target and the required ticks are recomputed here. Example: aiming at a
        // time-magic projectile requires timeCastTicks of holding, while any other formula needs
        // castTicks.
        if (formula == null || heldTicks < getCastingTime(instance, entity)) return;
        if (!finishCast(instance, entity, heldTicks, mode, TensuraSoundEvents.CAST_SPACE.get())) return;
        // The owner is read before the formula and its parent are discarded, and receives the
        // effect after.
        Entity owner = formula.getOwner();
        // Circles and released projectiles go through separate suppress calls.
        if (formula instanceof MagicCircle circle) TechniqueGodSkill.suppressFormula(circle);
        else TechniqueGodSkill.suppressReleasedProjectile(formula);
        MagicCircle parent = formula.getMagicCircle();
        // A projectile's parent circle is discarded as well, so the caster cannot keep firing
        // through it.
        if (parent != null) parent.discard();
        formula.discard();
        // Anti-magic is applied at amplifier 0 with visible particles and icon, credited to the
        // caster. A missing or non-living owner gets nothing.
        if (owner instanceof LivingEntity living) living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC),
                MisariaMagicRaceConfig.VALUES.disturb.antiMagicTicks.get(), 0, false, true, true), entity);
    }

    private static MagicCircle targetedCircle(LivingEntity entity) {
        // Circles are searched with a narrower value (0.35) than projectiles (0.80).
        return ObjectSelectionHelper.getTargetingEntity(MagicCircle.class, entity,
                MisariaMagicRaceConfig.VALUES.disturb.range.get(), 0.35,
                false, false, false);
    }
    // Prefers a targeted magic circle, otherwise a released projectile that is not a circle
    private static TensuraProjectile targetedFormula(LivingEntity entity) {
        MagicCircle circle = targetedCircle(entity);
        if (circle != null) return circle;
        TensuraProjectile projectile = ObjectSelectionHelper.getTargetingEntity(TensuraProjectile.class, entity,
                MisariaMagicRaceConfig.VALUES.disturb.range.get(), 0.80,
                false, false, false);
        // A circle found only by the wider projectile search is rejected, so circles are picked
        // solely by the narrower circle search.
        return projectile instanceof MagicCircle ? null : projectile;
    }
}
