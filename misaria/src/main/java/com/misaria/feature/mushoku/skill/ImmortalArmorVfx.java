/*
 * Plays the sounds and particles for golden armor, nullification and shockwave terrain effects.
 * Particles are sent only when the level is a ServerLevel, which sends them on to clients. Sounds
 * go through the entity's level with no excluded player. The two dust colors are shared constants,
 * and ring lays out any circle of evenly spaced dust points.
 */
package com.misaria.feature.mushoku.skill;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ImmortalArmorVfx {
    /**
     * The dust color is an RGB triple in the range 0 to 1 and the second argument is the particle
     * scale, so bright gold is drawn larger than dark gold.
     */
    private static final DustParticleOptions BRIGHT_GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.14F), 1.15F);
    private static final DustParticleOptions DARK_GOLD =
            new DustParticleOptions(new Vector3f(0.43F, 0.24F, 0.035F), 0.90F);

    public static void armorActivate(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.25F, 0.58F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE, SoundSource.PLAYERS, 1.35F, 0.68F);
        FightingGodFragments.mist(entity.position(), entity.level(), 58);
        if (entity.level() instanceof ServerLevel level) {
            for (int layer = 0; layer < 3; layer++) {
                // Draws three stacked rings of 18 points each, 54 particles in all, with radii of
                // 0.65, 1.07 and 1.49. Each layer is turned 0.30 rad so its points do not line up
                // with the layer below. For a 1.8 tall entity the layers sit 0.12, 0.534 and 0.948
                // above its feet.
                double radius = 0.65 + (layer * 0.42);
                for (int point = 0; point < 18; point++) {
                    double angle = (Math.PI * 2.0 * point / 18.0) + layer * 0.30;
                    level.sendParticles(BRIGHT_GOLD,
                            entity.getX() + Math.cos(angle) * radius,
                            entity.getY() + 0.12 + layer * entity.getBbHeight() * 0.23,
                            entity.getZ() + Math.sin(angle) * radius,
                            1, 0, 0.02, 0, 0);
                }
            }
        }
    }

    public static void armorDisable(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(),
                    24, entity.getBbWidth() * 0.55, entity.getBbHeight() * 0.35,
                    entity.getBbWidth() * 0.55, 0.012);
        }
    }

    public static void armorAura(LivingEntity entity) {
        // Runs only on every fifth tick; the ash below needs every tenth tick, which is always
        // also a fifth tick.
        if (!(entity.level() instanceof ServerLevel level) || entity.tickCount % 5 != 0) {
            return;
        }
        // Three particles 120 degrees apart circle the entity as the phase advances 0.14 rad per
        // tick. The middle one is dark gold, and their radii are 0.34, 0.43 and 0.52 of the width.
        double phase = entity.tickCount * 0.14;
        for (int i = 0; i < 3; i++) {
            double angle = phase + i * Math.PI * 2.0 / 3.0;
            double radius = entity.getBbWidth() * (0.34 + i * 0.09);
            // Height climbs over a 24 tick cycle, with each particle 7 ticks behind the last. At
            // tick 10 the fractions are 10/24, 17/24 and 0, so the third particle starts again at
            // the bottom.
            double y = entity.getY() + 0.18 + ((entity.tickCount + i * 7) % 24) / 24.0 * entity.getBbHeight();
            level.sendParticles(i == 1 ? DARK_GOLD : BRIGHT_GOLD,
                    entity.getX() + Math.cos(angle) * radius,
                    y,
                    entity.getZ() + Math.sin(angle) * radius,
                    1, 0, 0.012, 0, 0);
        }
        if (entity.tickCount % 10 == 0) {
            level.sendParticles(ParticleTypes.ASH,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.45, entity.getZ(),
                    2, entity.getBbWidth() * 0.32, entity.getBbHeight() * 0.34,
                    entity.getBbWidth() * 0.32, 0.004);
        }
    }

    public static void nullificationStart(LivingEntity entity, boolean ultimate) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F,
                ultimate ? 0.50F : 0.70F);
        if (entity.level() instanceof ServerLevel level) {
            // The ring sits at half height with a radius of at least 0.8, so a 0.6 wide entity
            // gets 0.8 rather than 0.432.
            ring(level, entity.position().add(0, entity.getBbHeight() * 0.5, 0),
                    Math.max(0.8, entity.getBbWidth() * 0.72), 28, BRIGHT_GOLD);
        }
    }

    public static void nullificationEnd(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.55F, 1.25F);
    }

    public static void damageNullified(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        long seed = entity.level().getGameTime() + entity.getId() * 31L;
        // Since id times 31 is fixed for an entity, the seed's parity flips with each game tick,
        // and the burst shows only on ticks where the sum is even.
        if (seed % 2 == 0) {
            Vec3 center = entity.position().add(0, entity.getBbHeight() * 0.55, 0);
            level.sendParticles(BRIGHT_GOLD, center.x, center.y, center.z,
                    5, entity.getBbWidth() * 0.35, entity.getBbHeight() * 0.25,
                    entity.getBbWidth() * 0.35, 0.018);
        }
    }

    public static void shockwaveTerrain(ServerLevel level, Vec3 center, double radius, int broken) {
        // Integer division sets the ring density: a broken count of 30 gives 10, which is raised
        // to 24, while 300 gives 100, which is capped at 72. The smoke count likewise runs from 8
        // at zero up to 42 for counts of 272 and above.
        int points = Math.min(72, Math.max(24, broken / 3));
        ring(level, center.add(0, 0.15, 0), radius * 0.92, points, DARK_GOLD);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                center.x, center.y + 0.10, center.z,
                Math.min(42, 8 + broken / 8), radius * 0.35, 0.12, radius * 0.35, 0.035);
    }

    private static void ring(ServerLevel level, Vec3 center, double radius, int points,
                             DustParticleOptions particle) {
        for (int i = 0; i < points; i++) {
            // Points are 2π/points apart, start on the +x axis and all lie at the center's height.
            double angle = Math.PI * 2.0 * i / points;
            level.sendParticles(particle,
                    center.x + Math.cos(angle) * radius,
                    center.y,
                    center.z + Math.sin(angle) * radius,
                    1, 0, 0.01, 0, 0);
        }
    }

    private ImmortalArmorVfx() {
    }
}
