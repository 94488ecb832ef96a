/*
 * Casts a recovery spell in three tiers that removes harmful effects. The tier selects the EP
 * requirement, cost, cast ticks and mastered cast ticks from the detox config section. On release,
 * once finishCast succeeds, the spell aims at an entity within the configured range, or at the
 * caster when none is found. It then strips each harmful effect whose level the tier allows and
 * shows particles.
 */
package com.misaria.magic;

import com.misaria.config.MisariaMagicRaceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.MagicUtils;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class DetoxificationMagic extends MushokuAspectualMagic {
    public enum Tier { BASE, ADVANCED, DIVINE }
    /**
     * Fixed per instance, so each tier is its own spell object.
     */
    private final Tier tier;

    public DetoxificationMagic(Tier tier) {
        super(AspectualMagic.AspectualType.RECOVERY, MagicCircleVariant.RECOVERY, "textures/magic/aspectual/antidote.png");
        this.tier = tier;
    }
    public Tier tier() { return tier; }

    @Override protected long requiredEp() {
        return switch (tier) {
            // The EP requirement per tier is read from config on each call, so config changes
            // apply without recreating the spell.
            case BASE -> MisariaMagicRaceConfig.VALUES.detox.baseEp.get();
            case ADVANCED -> MisariaMagicRaceConfig.VALUES.detox.advancedEp.get();
            case DIVINE -> MisariaMagicRaceConfig.VALUES.detox.divineEp.get();
        };
    }
    @Override protected double configuredCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost depends only on the tier; entity, instance and mode are ignored.
        return switch (tier) {
            case BASE -> MisariaMagicRaceConfig.VALUES.detox.baseCost.get();
            case ADVANCED -> MisariaMagicRaceConfig.VALUES.detox.advancedCost.get();
            case DIVINE -> MisariaMagicRaceConfig.VALUES.detox.divineCost.get();
        };
    }
    @Override protected int configuredCastTicks() {
        return switch (tier) {
            case BASE -> MisariaMagicRaceConfig.VALUES.detox.baseCastTicks.get();
            case ADVANCED -> MisariaMagicRaceConfig.VALUES.detox.advancedCastTicks.get();
            case DIVINE -> MisariaMagicRaceConfig.VALUES.detox.divineCastTicks.get();
        };
    }
    @Override protected int configuredMasteredCastTicks() {
        return switch (tier) {
            case BASE -> MisariaMagicRaceConfig.VALUES.detox.baseMasteredCastTicks.get();
            case ADVANCED -> MisariaMagicRaceConfig.VALUES.detox.advancedMasteredCastTicks.get();
            case DIVINE -> MisariaMagicRaceConfig.VALUES.detox.divineMasteredCastTicks.get();
        };
    }
    @Override public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        // When the spell is mastered and the caster has chant annulment, the mastered tick count
        // is returned directly and the inherited overload is skipped. Otherwise the normal tick
        // count goes through that overload with false.
        return instance.isMastered(entity) && MagicUtils.hasChantAnnulment(entity)
                ? configuredMasteredCastTicks() : getCastingTime(instance, entity, configuredCastTicks(), false);
    }
    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // A false result from finishCast ends the release with no effect.
        if (!finishCast(instance, entity, heldTicks, mode, TensuraSoundEvents.GENERIC_HEAL.get())) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity,
                MisariaMagicRaceConfig.VALUES.detox.range.get(), false);
        // With nothing targeted, the caster cures themself.
        if (target == null) target = entity;
        // Highest harmful effect level (amplifier + 1) this tier can cure
        int maximum = switch (tier) { case BASE -> 2; case ADVANCED -> 4; case DIVINE -> Integer.MAX_VALUE; };
        // Iterating a copy lets removeEffect change the target's active effects without disturbing
        // the loop.
        for (MobEffectInstance effect : new ArrayList<>(target.getActiveEffects())) {
            // Beneficial and neutral effects are kept. Example: on a BASE cast, Poison with
            // amplifier 1 (level 2) is removed, while amplifier 2 (level 3) stays.
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL && effect.getAmplifier() + 1 <= maximum) {
                target.removeEffect(effect.getEffect());
            }
        }
        if (target.level() instanceof ServerLevel levelServer) {
            // Twenty-four particles are sent around mid-height. They spread one body width
            // horizontally and 0.35 of the height vertically, at speed 0.04.
            levelServer.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(), 24, target.getBbWidth(), target.getBbHeight() * 0.35, target.getBbWidth(), 0.04D);
        }
    }
}
