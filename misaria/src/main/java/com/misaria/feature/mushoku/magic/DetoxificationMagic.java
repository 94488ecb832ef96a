/*
 * Strips harmful status effects from a looked-at entity, or from the caster when nothing is
 * targeted. Each instance holds one tier, and every config hook (EP requirement, magicule cost,
 * cast ticks, mastered cast ticks) switches on that tier to read its own value from the detox
 * config section. On release the cast must first pass the base class's finishCast, which checks
 * held ticks and energy, awards mastery, sets the cooldown and plays the heal sound. Only after
 * that does it pick a target, remove the effects that fall under the tier's level cap, and spawn
 * particles.
 */
package com.misaria.feature.mushoku.magic;

import com.misaria.platform.config.MisariaMagicRaceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.MagicUtils;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * One magic skill instance per tier (Detoxification / Advanced Detoxification / Divine Detoxification).
 * Removes harmful effects whose level (amplifier + 1) is within the tier's cap.
 */
public final class DetoxificationMagic extends MushokuAspectualMagic {
    public enum Tier {BASE, ADVANCED, DIVINE}

    /**
     * Fixed at construction; it picks both the config values and the maximum effect level that
     * onRelease clears.
     */
    private final Tier tier;

    public DetoxificationMagic(Tier tier) {
        super(AspectualType.RECOVERY, MagicCircleVariant.RECOVERY, "textures/magic/aspectual/antidote.png");
        this.tier = tier;
    }

    public Tier tier() {
        return tier;
    }

    @Override
    protected long requiredEp() {
        return switch (tier) {
            case BASE -> MisariaMagicRaceConfig.VALUES.detox.baseEp.get();
            case ADVANCED -> MisariaMagicRaceConfig.VALUES.detox.advancedEp.get();
            case DIVINE -> MisariaMagicRaceConfig.VALUES.detox.divineEp.get();
        };
    }

    @Override
    protected double configuredCost(LivingEntity caster, ManasSkillInstance skill, int mode) {
        return switch (tier) {
            case BASE -> MisariaMagicRaceConfig.VALUES.detox.baseCost.get();
            case ADVANCED -> MisariaMagicRaceConfig.VALUES.detox.advancedCost.get();
            case DIVINE -> MisariaMagicRaceConfig.VALUES.detox.divineCost.get();
        };
    }

    @Override
    protected int configuredCastTicks() {
        return switch (tier) {
            case BASE -> MisariaMagicRaceConfig.VALUES.detox.baseCastTicks.get();
            case ADVANCED -> MisariaMagicRaceConfig.VALUES.detox.advancedCastTicks.get();
            case DIVINE -> MisariaMagicRaceConfig.VALUES.detox.divineCastTicks.get();
        };
    }

    @Override
    protected int configuredMasteredCastTicks() {
        return switch (tier) {
            case BASE -> MisariaMagicRaceConfig.VALUES.detox.baseMasteredCastTicks.get();
            case ADVANCED -> MisariaMagicRaceConfig.VALUES.detox.advancedMasteredCastTicks.get();
            case DIVINE -> MisariaMagicRaceConfig.VALUES.detox.divineMasteredCastTicks.get();
        };
    }

    @Override
    public int getCastingTime(ManasSkillInstance magic, LivingEntity entity) {
        // A mastered caster with chant annulment gets the mastered tick count returned as is,
        // skipping the base adjustment; everyone else goes through the base four-argument overload
        // using the normal configured ticks.
        if (magic.isMastered(entity) && MagicUtils.hasChantAnnulment(entity)) {
            return configuredMasteredCastTicks();
        }
        return getCastingTime(magic, entity, configuredCastTicks(), false);
    }

    public void onRelease(ManasSkillInstance magic, LivingEntity entity, int ticksHeld, int slot, int mode) {
        // finishCast returns false when too few ticks were held or energy is short, so a failed
        // cast clears nothing and shows no particles.
        if (!finishCast(magic, entity, ticksHeld, mode, TensuraSoundEvents.GENERIC_HEAL.get())) {
            return;
        }

        // The lookup is limited to the configured detox range; a miss falls back to the caster,
        // which makes the spell a self-heal.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                entity, MisariaMagicRaceConfig.VALUES.detox.range.get(), false);
        if (target == null) target = entity;

        // The cap is compared against amplifier + 1, the displayed effect level. For BASE, Poison
        // with amplifier 1 (level II) gives 2 <= 2 and is cleared, while amplifier 2 (level III)
        // gives 3 > 2 and stays. ADVANCED clears up to level IV, and DIVINE clears every harmful
        // level.
        final int maximumClearedAmplifier = switch (tier) {
            case BASE -> 2;
            case ADVANCED -> 4;
            case DIVINE -> Integer.MAX_VALUE;
        };

        // Iterates over a copy, because removeEffect changes the target's active-effect collection
        // and doing so while iterating it directly would fail.
        for (MobEffectInstance effect : new ArrayList<>(target.getActiveEffects())) {
            MobEffect mobEffect = effect.getEffect().value();
            // Beneficial and neutral effects are always kept, whatever their level.
            if (mobEffect.getCategory() == MobEffectCategory.HARMFUL && effect.getAmplifier() + 1 <= maximumClearedAmplifier) {
                target.removeEffect(effect.getEffect());
            }
        }

        // Particles are only sent from the server side: 24 of them at mid-body height, spread by
        // the entity's width and by 35% of its height.
        if (target.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(),
                    target.getY() + target.getBbHeight() * 0.5, target.getZ(), 24,
                    target.getBbWidth(), target.getBbHeight() * 0.35, target.getBbWidth(), 0.04);
        }
    }
}
