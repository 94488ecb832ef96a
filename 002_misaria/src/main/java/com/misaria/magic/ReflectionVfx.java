/*
 * Plays two short effects in front of a caster: one when a reflecting spell activates and a
 * stronger one when it reflects a spell. Both methods follow the same path. They return early
 * unless the caster is on a server level, spawn a magic circle facing the look direction through
 * NativeCircleVfx.forward, emit particles at a point along that direction, and play a sound at the
 * caster's block position. A Profile supplies the circle variant and base diameter for each spell.
 */
package com.misaria.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Activation and reflection visuals for reflecting spells. */
public final class ReflectionVfx {
    /**
     * Per-spell settings for these effects: the circle variant, the base circle diameter in
     * blocks, and red, green and blue values.
     */
    public enum Profile {
        COUNTERSPELL(MagicCircleVariant.SPACE, 3.25f, 0.55f, 0.86f, 1.0f),
        WORLD_LINE(MagicCircleVariant.SPACE, 4.25f, 0.72f, 0.48f, 1.0f);

        final MagicCircleVariant circle;
        final float diameter;
        final float red, green, blue;
        Profile(MagicCircleVariant circle, float diameter, float red, float green, float blue) {
            this.circle = circle;
            this.diameter = diameter;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }

    public static void activate(LivingEntity caster, ManasSkillInstance skill, Profile profile) {
        // Both spawning circle entities and sending particles need a ServerLevel, so a client-side
        // caster gets no effect.
        if (!(caster.level() instanceof ServerLevel level)) return;
        // The activation circle lives 12 ticks and is centred 1.35 blocks ahead of the eyes, so
        // the particle core at 1.3 blocks sits just in front of it.
        NativeCircleVfx.forward(level, caster, skill, profile.circle, profile.diameter, 12, 1.35);
        Vec3 core = caster.getEyePosition().add(caster.getLookAngle().scale(1.3));
        level.sendParticles(ParticleTypes.ENCHANT, core.x, core.y, core.z,
                12, 0.45, 0.65, 0.45, 0.04);
        level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8f, 1.35f);
    }

    public static void reflect(LivingEntity caster, ManasSkillInstance skill, Profile profile) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // The reflect circle is 20% wider than the profile diameter but shorter-lived, at 9 ticks
        // instead of 12; for COUNTERSPELL that is 3.25 × 1.2 = 3.9 blocks.
        NativeCircleVfx.forward(level, caster, skill, profile.circle, profile.diameter * 1.20f, 9, 1.15);
        Vec3 direction = caster.getLookAngle();
        Vec3 core = caster.getEyePosition().add(direction.scale(1.15));
        // A single flash with zero spread marks the reflect point, and the end-rod burst scatters
        // around it.
        level.sendParticles(ParticleTypes.FLASH, core.x, core.y, core.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, core.x, core.y, core.z, 18, 0.55, 0.75, 0.55, 0.08);
        level.playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_RETURN,
                SoundSource.PLAYERS, 1.05f, 1.45f);
    }

    private ReflectionVfx() {}
}
