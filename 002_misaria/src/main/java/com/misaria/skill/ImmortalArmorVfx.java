/*
 * Sends gold particle and sound effects for the armor turning on, staying up and turning off, and
 * for damage nullification and shockwaves. Particles are sent only when the level is a
 * ServerLevel. Sounds are played through the entity's level with no excluded player. Circular
 * bursts share the ring helper, which spaces points evenly around a horizontal circle. No state is
 * kept. armorAura and damageNullified throttle themselves by tick or game-time parity, so callers
 * can invoke them every tick or on every hit.
 */
package com.misaria.skill;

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
     * Larger, brighter dust used for most effects. DARK_GOLD is smaller and dimmer, used for the
     * shockwave ring and the middle aura mote.
     */
    private static final DustParticleOptions BRIGHT_GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.14F), 1.15F);
    private static final DustParticleOptions DARK_GOLD =
            new DustParticleOptions(new Vector3f(0.43F, 0.24F, 0.035F), 0.9F);

    private ImmortalArmorVfx() {}

    public static void armorActivate(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.25F, 0.58F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE, SoundSource.PLAYERS, 1.35F, 0.68F);
        // The mist is requested before the server-level check, so it runs on either side.
        FightingGodFragments.mist(entity.position(), entity.level(), 58);
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Three stacked, slightly rotated rings of gold dust rising up the body.
        for (int ring = 0; ring < 3; ring++) {
            // Each ring widens by 0.42 (0.65, 1.07, 1.49), rises by 23% of the bounding-box
            // height, and is turned 0.30 radians from the ring below.
            double radius = 0.65 + ring * 0.42;
            for (int point = 0; point < 18; point++) {
                double angle = Math.PI * 2 * point / 18.0 + ring * 0.30;
                level.sendParticles(BRIGHT_GOLD,
                        entity.getX() + Math.cos(angle) * radius,
                        entity.getY() + 0.12 + ring * entity.getBbHeight() * 0.23,
                        entity.getZ() + Math.sin(angle) * radius,
                        1, 0.0, 0.02, 0.0, 0.0);
            }
        }
    }

    public static void armorDisable(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(),
                24, entity.getBbWidth() * 0.55, entity.getBbHeight() * 0.35,
                entity.getBbWidth() * 0.55, 0.012);
    }

    public static void armorAura(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // The aura pulses only on every fifth tick.
        if (entity.tickCount % 5 != 0) return;

        // Three gold motes spiral up the body; ash drifts off every other pulse.
        double phase = entity.tickCount * 0.14;
        for (int i = 0; i < 3; i++) {
            double angle = phase + i * Math.PI * 2 / 3.0;
            // Mote radii grow from 34% to 52% of the entity width.
            double radius = entity.getBbWidth() * (0.34 + i * 0.09);
            // Each mote's height loops through the body over 24 ticks, and the 7-tick offset per
            // mote keeps them apart. For example, at tick 30 the motes sit at 6/24, 13/24 and
            // 20/24 of the height.
            double y = entity.getY() + 0.18 + ((entity.tickCount + i * 7) % 24) / 24.0 * entity.getBbHeight();
            level.sendParticles(i == 1 ? DARK_GOLD : BRIGHT_GOLD,
                    entity.getX() + Math.cos(angle) * radius, y,
                    entity.getZ() + Math.sin(angle) * radius,
                    1, 0.0, 0.012, 0.0, 0.0);
        }
        if (entity.tickCount % 10 == 0) {
            level.sendParticles(ParticleTypes.ASH,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.45, entity.getZ(),
                    2, entity.getBbWidth() * 0.32, entity.getBbHeight() * 0.34, entity.getBbWidth() * 0.32, 0.004);
        }
    }

    public static void nullificationStart(LivingEntity entity, boolean ultimate) {
        // The ultimate variant plays the block sound at a lower pitch.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, ultimate ? 0.50F : 0.70F);
        // The ring sits at mid-height with a radius of at least 0.8 blocks, or 72% of the width on
        // wider entities.
        if (entity.level() instanceof ServerLevel level) ring(level,
                entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0),
                Math.max(0.8, entity.getBbWidth() * 0.72), 28, BRIGHT_GOLD);
    }

    public static void nullificationEnd(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.55F, 1.25F);
    }

    public static void damageNullified(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Because 31 is odd, an entity emits only on ticks whose parity matches its id parity.
        // Each entity therefore shows the burst on every other tick, and entities with opposite
        // parity alternate.
        long salt = entity.level().getGameTime() + entity.getId() * 31L;
        if ((salt & 1) != 0) return;
        Vec3 center = entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
        level.sendParticles(BRIGHT_GOLD, center.x, center.y, center.z, 5,
                entity.getBbWidth() * 0.35, entity.getBbHeight() * 0.25, entity.getBbWidth() * 0.35, 0.018);
    }

    /** Dark gold ring and smoke at the shockwave center, scaled by the number of broken blocks. */
    public static void shockwaveTerrain(ServerLevel level, Vec3 center, double radius, int broken) {
        // The point count is broken / 3 clamped to 24..72, so 90 broken blocks gives 30 points and
        // anything under 72 gives 24. Smoke is 8 + broken / 8 capped at 42, so 90 blocks gives 19.
        int points = Math.min(72, Math.max(24, broken / 3));
        ring(level, center.add(0.0, 0.15, 0.0), radius * 0.92, points, DARK_GOLD);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                center.x, center.y + 0.10, center.z,
                Math.min(42, 8 + broken / 8), radius * 0.35, 0.12, radius * 0.35, 0.035);
    }

    private static void ring(ServerLevel level, Vec3 center, double radius, int points, DustParticleOptions particle) {
        for (int i = 0; i < points; i++) {
            // Points are spaced evenly starting at angle 0, and a count of zero draws nothing.
            double angle = Math.PI * 2 * i / points;
            level.sendParticles(particle, center.x + Math.cos(angle) * radius, center.y,
                    center.z + Math.sin(angle) * radius, 1, 0.0, 0.01, 0.0, 0.0);
        }
    }
}
