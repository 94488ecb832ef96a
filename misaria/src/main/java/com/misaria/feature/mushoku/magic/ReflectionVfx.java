/*
 * Plays short reflection effects: a forward magic circle from NativeCircleVfx, plus particles and
 * a sound at the caster. Each Profile fixes the circle variant and base diameter. activate gives a
 * longer circle farther out, and reflect gives a larger, shorter-lived circle nearer the caster.
 * Both return at once when not on the server. The returned circle ids are not kept, so each circle
 * ends only when its life ticks run out.
 */
package com.misaria.feature.mushoku.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ReflectionVfx {
    /**
     * Each constant holds a circle variant, a diameter in blocks and red, green and blue
     * components in 0 to 1.
     */
    public enum Profile {
        COUNTERSPELL(MagicCircleVariant.SPACE, 3.25F, 0.55F, 0.86F, 1.0F),
        WORLD_LINE(MagicCircleVariant.SPACE, 4.25F, 0.72F, 0.48F, 1.0F),
        WATER_FLOW(MagicCircleVariant.WATER, 3.75F, 0.72F, 0.94F, 1.0F);

        final MagicCircleVariant circle;
        final float diameter;
        final float red;
        final float green;
        final float blue;

        Profile(MagicCircleVariant circle, float diameter, float red, float green, float blue) {
            this.circle = circle;
            this.diameter = diameter;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }

    private ReflectionVfx() {
    }

    /**
     * Circle lives 12 ticks at 1.35 blocks ahead of the eyes; the enchant particles burst at 1.3
     * blocks along the look.
     */
    public static void activate(LivingEntity caster, ManasSkillInstance source, Profile profile) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        NativeCircleVfx.forward(level, caster, source, profile.circle, profile.diameter, 12, 1.35);
        Vec3 chest = caster.getEyePosition().add(caster.getLookAngle().scale(1.3));
        level.sendParticles(ParticleTypes.ENCHANT, chest.x, chest.y, chest.z, 12, 0.45, 0.65, 0.45, 0.04);
        // A null player means every nearby player hears it, the caster included.
        level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.35F);
    }

    public static void reflect(LivingEntity caster, ManasSkillInstance source, Profile profile) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // The circle is 1.2 times the profile diameter; WORLD_LINE gives 4.25 * 1.2 = 5.1 blocks,
        // for 9 ticks at 1.15 blocks ahead.
        NativeCircleVfx.forward(level, caster, source, profile.circle, profile.diameter * 1.2F, 9, 1.15);
        Vec3 look = caster.getLookAngle();
        Vec3 hand = caster.getEyePosition().add(look.scale(1.15));
        // One flash and 18 end-rod particles share the circle's 1.15-block point.
        level.sendParticles(ParticleTypes.FLASH, hand.x, hand.y, hand.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, hand.x, hand.y, hand.z, 18, 0.55, 0.75, 0.55, 0.08);
        level.playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 1.05F, 1.45F);
    }
}
