/*
 * Breaks a spell the caster is looking at, which is either a casting circle or a released spell
 * projectile, and puts anti-magic on that spell's owner. One selector, targetedFormula, is queried
 * again and again: by the cost hook, by the casting-time hook and by onRelease. So cost and cast
 * time follow whatever is under the crosshair at that moment, and both rise when the target
 * belongs to a time magic. On release the target is suppressed through TechniqueGodSkill and
 * discarded along with any parent circle. The owner's effect is applied last.
 */
package com.misaria.feature.mushoku.magic;

import com.misaria.feature.mushoku.skill.TechniqueGodSkill;
import com.misaria.feature.time.magic.TimeMagics;
import com.misaria.platform.config.MisariaMagicRaceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Disturbs a targeted formula/casting circle and inflicts anti-magic on its owner. */
public final class DisturbMagic extends MushokuAspectualMagic {
    public DisturbMagic() {
        super(AspectualType.MISC, MagicCircleVariant.MISC, "textures/magic/aspectual/anti_magic_area.png");
    }

    @Override
    protected long requiredEp() {
        return MisariaMagicRaceConfig.VALUES.disturb.ep.get();
    }

    @Override
    protected int configuredCastTicks() {
        return MisariaMagicRaceConfig.VALUES.disturb.castTicks.get();
    }

    @Override
    protected double configuredCost(LivingEntity caster, ManasSkillInstance skill, int mode) {
        var target = targetedFormula(caster);
        // A time-magic target uses timeCost. No target, a target with no skill, or any other skill
        // uses the ordinary cost.
        return target != null && target.getSkill() != null && TimeMagics.isTimeMagic(target.getSkill().getSkill())
                ? MisariaMagicRaceConfig.VALUES.disturb.timeCost.get()
                : MisariaMagicRaceConfig.VALUES.disturb.cost.get();
    }

    @Override
    public int getCastingTime(ManasSkillInstance magic, LivingEntity entity) {
        var target = targetedFormula(entity);
        // The same time-magic test picks the tick count, so looking at a time spell lengthens the
        // cast.
        int ticks = target != null && target.getSkill() != null
                && TimeMagics.isTimeMagic(target.getSkill().getSkill())
                ? MisariaMagicRaceConfig.VALUES.disturb.timeCastTicks.get()
                : MisariaMagicRaceConfig.VALUES.disturb.castTicks.get();
        return getCastingTime(magic, entity, ticks, false);
    }

    public void onRelease(ManasSkillInstance magic, LivingEntity entity, int ticksHeld, int slot, int mode) {
        var target = targetedFormula(entity);
        // With no target the release ends before finishCast, so no mastery, cooldown or energy
        // check happens.
        if (target == null) return;
        // Casting time is recomputed against the current target, so switching onto a time-magic
        // formula mid-hold can make the held ticks too few.
        if (ticksHeld < getCastingTime(magic, entity)) return;
        if (!finishCast(magic, entity, ticksHeld, mode, TensuraSoundEvents.CAST_SPACE.get())) return;

        // The owner is read before the target is discarded, so the anti-magic can still reach it
        // afterwards.
        Entity owner = target.getOwner();
        // Circles and released projectiles take separate suppression paths.
        if (target instanceof MagicCircle circle) TechniqueGodSkill.suppressFormula(circle);
        else TechniqueGodSkill.suppressReleasedProjectile(target);

        // A projectile's parent circle is removed too, so that a suppressed spell leaves no circle
        // behind.
        MagicCircle parent = target.getMagicCircle();
        if (parent != null) parent.discard();
        target.discard();

        if (owner instanceof LivingEntity living) {
            // The effect uses amplifier 0 with visible particles and icon, and the caster is its
            // source; owners that are not living entities get nothing.
            living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC),
                    MisariaMagicRaceConfig.VALUES.disturb.antiMagicTicks.get(), 0, false, true, true), entity);
        }
    }

    private static MagicCircle targetedCircle(LivingEntity entity) {
        return ObjectSelectionHelper.getTargetingEntity(MagicCircle.class, entity,
                MisariaMagicRaceConfig.VALUES.disturb.range.get(), 0.35D, false, false, false);
    }

    private static TensuraProjectile targetedFormula(LivingEntity entity) {
        MagicCircle circle = targetedCircle(entity);
        // Circles take priority and use the tighter 0.35 aim tolerance.
        if (circle != null) return circle;

        TensuraProjectile projectile = ObjectSelectionHelper.getTargetingEntity(TensuraProjectile.class, entity,
                MisariaMagicRaceConfig.VALUES.disturb.range.get(), 0.80D, false, false, false);
        // The projectile search uses a wider 0.80 tolerance. A circle found here is rejected, so
        // circles are only accepted through the tighter search above.
        return projectile instanceof MagicCircle ? null : projectile;
    }
}
