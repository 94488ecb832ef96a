/*
 * Emits the server-side particles and sounds for three explosion modes. chant draws a per-mode
 * telegraph around the target while the spell is cast. timeline draws one tick of the blast, using
 * its age relative to an impact tick. impactSound layers vanilla sounds whose volume grows with
 * radius. Both dispatchers take a changing age, which drives every rotation, growth and stagger
 * here, and every shape is built from motionless particles through particle and line, with counts
 * sized by scaled from a density value.
 */
package com.misaria.feature.konosuba.runtime;

import com.misaria.feature.konosuba.ExplosionMode;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ExplosionVfx {
    /**
     * Dust colours are RGB fractions plus a size scale, so DARK_RED and WHITE draw larger than the
     * base crimson and HOT draws slightly smaller.
     */
    private static final DustParticleOptions CRIMSON = dust(1.0F, 0.015F, 0.005F, 1.35F);
    private static final DustParticleOptions DARK_RED = dust(0.34F, 0.002F, 0.008F, 1.65F);
    private static final DustParticleOptions HOT = dust(1.0F, 0.62F, 0.08F, 1.2F);
    private static final DustParticleOptions WHITE = dust(1.0F, 0.94F, 0.82F, 1.8F);

    private ExplosionVfx() {}

    /**
     * Casting preview for one tick. compression and previewRadius reach only the overdrive
     * telegraph; the other two modes shape themselves from progress alone.
     */
    public static void chant(ServerLevel level, LivingEntity caster, Vec3 target, ExplosionMode mode,
                             float progress, float compression, int age, double previewRadius, int density) {
        switch (mode) {
            case EXPLOSION -> battlefieldTelegraph(level, caster, target, progress, age, density);
            case FOCUSED -> focusedTelegraph(level, caster, target, progress, age, density);
            case CRIMSON_OVERDRIVE -> overdriveTelegraph(level, caster, target, progress, compression, age,
                    previewRadius, density);
        }
    }

    /**
     * Draws one tick of the blast: each mode shows nothing, or in overdrive a collapsing
     * charge-up, until age reaches impactTick.
     */
    public static void timeline(ServerLevel level, ExplosionMode mode, Vec3 center, double radius,
                                int age, int impactTick, int endTick, int density) {
        switch (mode) {
            case EXPLOSION -> battlefieldBlast(level, center, radius, age, impactTick, endTick, density);
            case FOCUSED -> focusedColumn(level, center, radius, age, impactTick, endTick, density);
            case CRIMSON_OVERDRIVE -> overdriveBlast(level, center, radius, age, impactTick, endTick, density);
        }
    }

    public static void impactSound(ServerLevel level, Vec3 center, double radius, ExplosionMode mode) {
        // Volume rises with radius and is capped at 8, e.g. radius 24 gives 4.0, while radius 72
        // or more gives 8.0.
        float vol = (float) Math.min(8.0, 2.0 + radius / 12.0);
        switch (mode) {
            case EXPLOSION -> {
                sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), vol, 0.58F);
                sound(level, center, SoundEvents.WIND_CHARGE_BURST.value(), vol * 0.72F, 0.48F);
            }
            case FOCUSED -> {
                sound(level, center, SoundEvents.LIGHTNING_BOLT_THUNDER, vol * 0.80F, 1.35F);
                sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), vol, 0.92F);
                sound(level, center, SoundEvents.BEACON_DEACTIVATE, vol * 0.55F, 0.55F);
            }
            case CRIMSON_OVERDRIVE -> {
                sound(level, center, SoundEvents.TOTEM_USE, vol * 0.55F, 0.42F);
                sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), vol, 0.31F);
                sound(level, center, SoundEvents.LIGHTNING_BOLT_THUNDER, vol, 0.38F);
                sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, vol * 0.72F, 0.45F);
            }
        }
    }

    private static void battlefieldTelegraph(ServerLevel level, LivingEntity caster, Vec3 center,
                                             float progress, int age, int density) {
        // At density 50 the telegraph has 12 spokes, and at density 125 or more it reaches the cap
        // of 30.
        int spokes = scaled(density, 12, 30);
        // The star widens as casting advances, from 1.5 blocks at progress 0 to 6.5 at progress 1.
        double radius = 1.5 + progress * 5.0;
        for (int i = 0; i < spokes; i++) {
            // Adding age * 0.025 turns the whole star slowly around the target, one full turn
            // about every 251 ticks.
            double a = i * Math.PI * 2.0 / spokes + age * 0.025;
            // Consecutive spokes cycle through a quarter, half, three quarters and all of the
            // radius, and the quarter-length ones are drawn HOT.
            double r = radius * ((i % 4 + 1.0) / 4.0);
            Vec3 p = center.add(Math.cos(a) * r, 0.08, Math.sin(a) * r);
            particle(level, i % 4 == 0 ? HOT : CRIMSON, p);
        }
        // Flames appear 0.75 blocks in front of the caster's eyes, roughly at the casting hand.
        Vec3 hand = caster.getEyePosition().add(caster.getLookAngle().scale(0.75));
        level.sendParticles(ParticleTypes.FLAME, hand.x, hand.y, hand.z,
                scaled(density, 2, 6), 0.16, 0.16, 0.16, 0.025);
    }

    private static void focusedTelegraph(ServerLevel level, LivingEntity caster, Vec3 center,
                                         float progress, int age, int density) {
        int points = scaled(density, 16, 34);
        // The ring tightens as casting advances, from 2.2 blocks at progress 0 to 0.85 at progress
        // 1.
        double radius = 2.2 - progress * 1.35;
        for (int i = 0; i < points; i++) {
            double a = i * Math.PI * 2.0 / points;
            ParticleOptions type = i % 4 == 0 ? WHITE : CRIMSON;
            particle(level, type, center.add(Math.cos(a) * radius, 0.035, Math.sin(a) * radius));
        }
        // Four crosshair ticks, on plus and minus x and z, each run from 0.8 blocks outside the
        // ring in to its edge, with 6 particles each.
        for (int side = -1; side <= 1; side += 2) {
            line(level, CRIMSON, center.add(side * (radius + 0.8), 0.04, 0.0),
                    center.add(side * radius, 0.04, 0.0), 5);
            line(level, CRIMSON, center.add(0.0, 0.04, side * (radius + 0.8)),
                    center.add(0.0, 0.04, side * radius), 5);
        }
        // Every other tick a HOT beam joins hand and target. Its segment count is 1.5 per block,
        // held to 8..26, so 10 blocks gives 15 segments.
        if (age % 2 == 0) {
            Vec3 hand = caster.getEyePosition().add(caster.getLookAngle().scale(0.80));
            line(level, HOT, hand, center.add(0.0, 0.08, 0.0), Math.min(26, Math.max(8, (int) (hand.distanceTo(center) * 1.5))));
        }
    }

    private static void overdriveTelegraph(ServerLevel level, LivingEntity caster, Vec3 center,
                                           float progress, float compression, int age, double previewRadius,
                                           int density) {
        crimsonGroundCircle(level, center, previewRadius, age, density);
        int streams = scaled(density, 14, 38);
        // The stream shell shrinks with whichever of progress or compression is further along,
        // from 7.5 blocks at 0 to 2.1 at 1.
        double shell = 7.5 * (1.0 - 0.72 * Math.max(progress, compression));
        for (int i = 0; i < streams; i++) {
            // 2.399963 rad is the golden angle, spreading streams evenly around the shell
            double a = i * 2.399963 + age * 0.13;
            // Stream heights wave between -1.4 and 3.4 blocks above the target, with a different
            // phase per stream.
            double y = 1.0 + Math.sin(i * 1.7 + age * 0.09) * 2.4;
            Vec3 outside = center.add(Math.cos(a) * shell, y, Math.sin(a) * shell);
            // Each stream runs inward to 72% of the shell in both distance and height, so the
            // particles point toward the core.
            Vec3 inside = center.add(Math.cos(a) * shell * 0.72, y * 0.72, Math.sin(a) * shell * 0.72);
            line(level, i % 3 == 0 ? DARK_RED : CRIMSON, outside, inside, 4);
        }
        // The reverse-portal core rises with compression, from 1.0 to 2.5 blocks up, and spreads
        // sideways with the shell.
        Vec3 core = center.add(0.0, 1.0 + compression * 1.5, 0.0);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, core.x, core.y, core.z,
                scaled(density, 5, 14), shell * 0.14, 1.0, shell * 0.14, 0.08);
        // Once compression passes 0.40, a charge sound plays every fifth tick, its pitch rising
        // with compression, e.g. 0.6 gives 1.1.
        if (compression > 0.40F && age % 5 == 0) {
            sound(level, center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55F, 0.50F + compression);
        }
    }

    private static void battlefieldBlast(ServerLevel level, Vec3 c, double radius, int age,
                                         int impact, int end, int density) {
        // Nothing is drawn before impact, so the overdrive charge-up can hand over here from the
        // impact tick on.
        if (age < impact) return;
        int elapsed = age - impact;
        if (elapsed == 0) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.40, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y + 0.50, c.z, 2, 0, 0, 0, 0);
        }
        int points = scaled(density, 22, 58);
        // Three shells start 3 ticks apart, and each is drawn while its own age is 0..28, so the
        // blast lasts 35 ticks after impact.
        for (int shell = 0; shell < 3; shell++) {
            int localAge = elapsed - shell * 3;
            if (localAge < 0 || localAge > 28) continue;
            // Each ring reaches full size after 24 ticks, and the later shells top out smaller, at
            // 87% and 74% of the radius.
            double ring = radius * (1.0 - shell * 0.13) * Math.min(1.0, localAge / 24.0);
            for (int i = 0; i < points; i++) {
                double a = i * Math.PI * 2.0 / points + shell * 0.11;
                // Height follows a hemisphere over the ring, tall near the centre and flat at the
                // rim. For example, radius 10 with ring 5 gives dome 8.66, and ring 10 gives 0.
                double dome = Math.sqrt(Math.max(0.0, radius * radius - ring * ring));
                // Points are spread over seven height bands, 18% to about 76% of the dome, plus
                // 0.12 so the lowest sit just above the ground.
                double h = 0.12 + dome * (0.18 + 0.68 * ((i + shell) % 7) / 7.0);
                Vec3 edge = c.add(Math.cos(a) * ring, h, Math.sin(a) * ring);
                // On the first shell every fifth point is HOT. Elsewhere, every third point is
                // large smoke and the rest are flame, and the first shell also leaves clouds under
                // every fourth point.
                particle(level, shell == 0 && i % 5 == 0 ? HOT : i % 3 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.FLAME, edge);
                if (shell == 0 && i % 4 == 0) particle(level, ParticleTypes.CLOUD, edge.add(0, -0.10, 0));
            }
        }
        // For the first 18 ticks a burst of poof debris spreads out from the centre, growing to
        // 0.36 of the radius.
        if (elapsed < 18) {
            double debrisRadius = radius * Math.min(1.0, elapsed / 18.0);
            level.sendParticles(ParticleTypes.POOF, c.x, c.y + 0.18, c.z, scaled(density, 5, 16),
                    debrisRadius * 0.36, 0.14, debrisRadius * 0.36, 0.17);
        }
    }

    private static void focusedColumn(ServerLevel level, Vec3 c, double radius, int age,
                                      int impact, int end, int density) {
        if (age < impact) return;
        int elapsed = age - impact;
        // The column runs from 0.55 radius below the centre up to 1.25 radius above it, a span of
        // 1.8 radius.
        double height = radius * 1.8;
        if (elapsed == 0) {
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y + height * 0.45, c.z, 4, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        }
        int bands = scaled(density, 12, 30);
        for (int i = 0; i < bands; i++) {
            // Dividing by bands minus one puts the first band at the bottom and the last exactly
            // at the top.
            double y = c.y - radius * 0.55 + height * i / Math.max(1.0, bands - 1.0);
            // Each band is three points 120 degrees apart that spin 0.22 rad per tick, at a
            // distance pulsing between 0.11 and 0.21 of the radius.
            double pulse = radius * (0.16 + 0.05 * Math.sin(age * 0.55 + i));
            for (int side = 0; side < 3; side++) {
                double a = side * Math.PI * 2.0 / 3.0 + age * 0.22;
                particle(level, side == 0 ? WHITE : CRIMSON,
                        new Vec3(c.x + Math.cos(a) * pulse, y, c.z + Math.sin(a) * pulse));
            }
        }
        line(level, WHITE, c.add(0, -radius * 0.45, 0), c.add(0, height, 0), scaled(density, 22, 58));
        // The ground ring grows from 0.18 radius and is held at 0.82 radius from about 12 ticks
        // after impact.
        double groundRing = radius * Math.min(0.82, 0.18 + elapsed / 18.0);
        for (int i = 0; i < scaled(density, 14, 34); i++) {
            double a = i * Math.PI * 2.0 / scaled(density, 14, 34);
            particle(level, i % 4 == 0 ? WHITE : CRIMSON,
                    c.add(Math.cos(a) * groundRing, 0.035, Math.sin(a) * groundRing));
        }
        // Soul-fire flames rise from just below the centre only during the first 18 ticks after
        // impact.
        if (elapsed < 18) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, c.x, c.y - 0.25, c.z,
                    scaled(density, 4, 11), radius * 0.14, 0.35, radius * 0.14, 0.03);
        }
    }

    private static void overdriveBlast(ServerLevel level, Vec3 c, double radius, int age,
                                       int impact, int end, int density) {
        // Before impact the overdrive draws a ground circle and a spiral that collapses toward the
        // centre.
        if (age < impact) {
            crimsonGroundCircle(level, c, radius, age, density);
            // The spiral shrinks in a straight line with age, held at no less than 8% of the
            // radius. For example, impact 40 at age 30 gives a quarter of the radius.
            double shell = radius * Math.max(0.08, 1.0 - (double) age / impact);
            int points = scaled(density, 14, 38);
            for (int i = 0; i < points; i++) {
                double a = i * 2.399963 + age * 0.19;
                // Points stack in seven heights, from the ground up to 0.48 of the radius.
                Vec3 p = c.add(Math.cos(a) * shell, i % 7 * radius * 0.08, Math.sin(a) * shell);
                particle(level, i % 4 == 0 ? DARK_RED : CRIMSON, p);
            }
        } else {
            // From impact on, the overdrive reuses the battlefield blast.
            battlefieldBlast(level, c, radius, age, impact, end, density);
        }
    }

    private static void crimsonGroundCircle(ServerLevel level, Vec3 center, double radius, int age, int density) {
        // The ring count runs from 42 at density 50 up to 104.
        int points = scaled(density, 42, 104);
        double y = 0.035;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            ParticleOptions type = i % 8 == 0 ? HOT : CRIMSON;
            particle(level, type, center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius));
        }
        int spokes = 8;
        for (int i = 0; i < spokes; i++) {
            // Eight spokes turn very slowly, 0.002 rad per tick, and each covers the outer 22% of
            // the radius with 7 particles in alternating HOT and CRIMSON.
            double angle = Math.PI * 2.0 * i / spokes + age * 0.002;
            Vec3 inner = center.add(Math.cos(angle) * radius * 0.78, y, Math.sin(angle) * radius * 0.78);
            Vec3 outer = center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            line(level, i % 2 == 0 ? HOT : CRIMSON, inner, outer, 6);
        }
    }

    private static void line(ServerLevel level, ParticleOptions type, Vec3 from, Vec3 to, int points) {
        // Both ends are included, so points 5 emits 6 evenly spaced particles.
        for (int i = 0; i <= points; i++) particle(level, type, from.lerp(to, (double) i / points));
    }

    private static void particle(ServerLevel level, ParticleOptions type, Vec3 p) {
        // A count of 1 with zero spread and speed keeps each particle exactly at the given spot.
        level.sendParticles(type, p.x, p.y, p.z, 1, 0, 0, 0, 0);
    }

    // Scales a particle count with density (50 gives the low count), clamped to [low, high].
    private static int scaled(int density, int low, int high) {
        // Density below 10 counts as 10, and integer division rounds down, e.g. low 12 at density
        // 100 gives 24, and at density 10 gives 2, which is raised to 12.
        return Math.clamp(low * Math.max(10, density) / 50, low, high);
    }

    private static void sound(ServerLevel level, Vec3 p, SoundEvent sound, float volume, float pitch) {
        // With a null player, every nearby client hears the sound, on the players channel.
        level.playSound(null, p.x, p.y, p.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static DustParticleOptions dust(float r, float g, float b, float size) {
        return new DustParticleOptions(new Vector3f(r, g, b), size);
    }
}
