/*
 * Draws the Water abilities' visual effects on the server by sending particles from ServerLevel.
 * Each public method receives positions, sizes and flags from its caller and builds shapes from a
 * few private helpers. line spreads evenly spaced particles between two points, particle places
 * one motionless particle, and targeted sends one to a single player only. horizontal and
 * normalized turn vectors into unit directions and substitute a fixed axis when a vector is near
 * zero. Several methods take an age or ticksRemaining counter and draw only on some ticks, and the
 * ultimate flag raises particle counts and sizes.
 */
package com.misaria.feature.water.runtime;

import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Server-authored particle vocabulary shared by the Water abilities. */
public final class WaterParticleVfx {
    /**
     * Four fixed dust palettes, given as red, green and blue in 0 to 1 plus particle scale, reused
     * by all effects.
     */
    private static final DustParticleOptions FOAM = dust(0.72F, 0.94F, 1, 0.72F);
    private static final DustParticleOptions WATER = dust(0.12F, 0.55F, 0.94F, 0.62F);
    private static final DustParticleOptions DEEP = dust(0.02F, 0.2F, 0.56F, 0.72F);
    private static final DustParticleOptions DOMAIN = dust(0.24F, 0.72F, 1, 0.72F);

    public static void flowGuard(ServerLevel level, LivingEntity owner, boolean ultimate, long age) {
        // Drawn only on even ages, halving the particle traffic of this per-tick effect.
        if (age % 2 != 0) return;
        Vec3 forward = horizontal(owner.getLookAngle());
        // Horizontal perpendicular to forward: forward (0, 0, 1) gives (-1, 0, 0).
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        Vec3 hip = owner.position().add(0, owner.getBbHeight() * 0.46, 0);
        // The blade runs diagonally from low on one side of the hip to high on the other, leaning
        // slightly forward.
        Vec3 bladeLow = hip.subtract(right.scale(0.62)).subtract(forward.scale(0.18));
        Vec3 bladeHigh = hip.add(right.scale(0.58)).add(0, owner.getBbHeight() * 0.34, 0)
                .add(forward.scale(0.22));
        line(level, ultimate ? FOAM : WATER, bladeLow, bladeHigh, ultimate ? 14 : 10, 0.006);

        Vec3 guard = hip.add(forward.scale(0.55));
        int motes = ultimate ? 8 : 6;
        for (int i = 0; i < motes; i++) {
            // Motes are spaced evenly around a loop and the whole ring turns 0.19 radians per
            // tick; six motes sit 60 degrees apart.
            double phase = age * 0.19 + i * Math.PI * 2 / motes;
            Vec3 p = guard.add(right.scale(Math.sin(phase) * (ultimate ? 0.82 : 0.62)))
                    .add(forward.scale(Math.cos(phase) * 0.18)).add(0, -0.22 + i * 0.11, 0);
            // For six motes, indexes 0 and 3 are nautilus, 2 and 4 bubble pop, 1 and 5 dripping
            // water.
            particle(level, i % 3 == 0 ? ParticleTypes.NAUTILUS
                    : (i % 2 == 0 ? ParticleTypes.BUBBLE_POP : ParticleTypes.DRIPPING_WATER), p);
        }
        Vec3 feet = owner.position().add(forward.scale(0.12)).add(0, 0.04, 0);
        // Runs once for side -1 and once for +1, one splash puff by each foot.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 stance = feet.add(right.scale(side * 0.34));
            level.sendParticles(ParticleTypes.SPLASH, stance.x, stance.y, stance.z,
                    ultimate ? 3 : 2, 0.10, 0.02, 0.10, 0.025);
        }
        level.sendParticles(ParticleTypes.FALLING_WATER, hip.x, hip.y, hip.z,
                ultimate ? 5 : 3, 0.20, 0.16, 0.20, 0.01);
    }

    public static void counter(ServerLevel level, Vec3 center, Vec3 incoming, boolean ultimate) {
        // A zero incoming vector falls back to +Z so the slash still has an orientation.
        Vec3 direction = normalized(incoming, new Vec3(0, 0, 1));
        // Crossing with straight up gives a horizontal sideways axis; a vertical incoming
        // direction makes the product zero and falls back to +X.
        Vec3 lateral = normalized(direction.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0));
        // The foam bar is 2.9 wide across the incoming direction and rises 1.0 from one end to the
        // other.
        line(level, FOAM, center.subtract(lateral.scale(1.45)).add(0, -0.35, 0),
                center.add(lateral.scale(1.45)).add(0, 0.65, 0), ultimate ? 22 : 15, 0.035);
        level.sendParticles(ParticleTypes.SPLASH, center.x, center.y, center.z,
                ultimate ? 28 : 18, 0.65, 0.45, 0.65, 0.18);
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, center.x, center.y, center.z,
                ultimate ? 12 : 7, 0.30, 0.35, 0.30, 0.05);
    }

    public static void stillwater(ServerLevel level, LivingEntity owner, Vec3 center,
                                  double radius, long age, long maximumTicks, boolean ultimate) {
        // Pulse period in ticks; every pulseTicks the colorless wave and the splash burst are
        // spawned.
        int pulseTicks = ultimate ? 20 : 24;
        if (age % pulseTicks == 0) {
            // The first pulse is drawn at full strength, later ones fainter.
            float strength = age == 0 ? 1.0F : 0.72F;
            // The wave size is the circle's diameter.
            float wavesize = (float) (radius * 2.0);
            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getColorlessWave(strength, wavesize),
                    center.x, center.y + 0.06, center.z);
            // At age 0 the splash is larger and spread over 45 percent of the radius; later pulses
            // use a fixed 0.35 spread.
            level.sendParticles(ParticleTypes.SPLASH, center.x, center.y + 0.055, center.z,
                    age == 0 ? (ultimate ? 46 : 34) : (ultimate ? 16 : 11),
                    age == 0 ? radius * 0.45 : 0.35, 0.012, age == 0 ? radius * 0.45 : 0.35,
                    age == 0 ? 0.13 : 0.055);
        }
        if (age % 4 == 0) {
            for (int front = 0; front < 2; front++) {
                // Two expanding fronts half a period apart: with pulseTicks 24 and age 8, front 0
                // has progress 8/24 and front 1 has 20/24. floorMod keeps progress in 0 to just
                // under 1.
                double progress = (double) Math.floorMod(age + front * (pulseTicks / 2L), pulseTicks)
                        / pulseTicks;
                // Each front grows from 0.22 toward the full radius and restarts at 0.22 when
                // progress wraps.
                double waveRadius = 0.22 + (radius - 0.22) * progress;
                // The point count follows the circumference with a floor of 12, for example
                // waveRadius 4 gives 17 points when not ultimate.
                int points = Math.max(12, (int) Math.ceil(waveRadius * (ultimate ? 5.0 : 4.25)));
                for (int i = 0; i < points; i++) {
                    double a = Math.PI * 2 * i / points;
                    Vec3 wave = center.add(Math.cos(a) * waveRadius, 0.022 + front * 0.007, Math.sin(a) * waveRadius);
                    particle(level, i % 5 == 0 ? ParticleTypes.BUBBLE_POP : (front == 0 ? WATER : DOMAIN), wave);
                }
            }
            // At least 32 points on the boundary ring, so small radii still read as a circle.
            int boundaryPoints = Math.max(32, (int) Math.ceil(radius * (ultimate ? 6.0 : 5.25)));
            for (int i = 0; i < boundaryPoints; i++) {
                double a = Math.PI * 2 * i / boundaryPoints;
                Vec3 edge = center.add(Math.cos(a) * radius, 0.03, Math.sin(a) * radius);
                particle(level, i % 8 == 0 ? ParticleTypes.GLOW : FOAM, edge);
                // Every sixth boundary point also gets a drip pulled 0.18 toward the center.
                if (i % 6 == 0) {
                    particle(level, ParticleTypes.DRIPPING_DRIPSTONE_WATER,
                            edge.add(-Math.cos(a) * 0.18, 0.015, -Math.sin(a) * 0.18));
                }
            }
        }
        // Unlike the rings, the sheath below is drawn on every tick.
        Vec3 forward = horizontal(owner.getLookAngle());
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        // The sheath lies mostly along the right axis, tilted slightly forward.
        Vec3 sheathAxis = right.scale(0.96).add(forward.scale(0.15)).normalize();
        Vec3 hip = center.subtract(right.scale(0.28)).subtract(forward.scale(0.12)).add(0, 0.70, 0);
        line(level, DEEP, hip.subtract(sheathAxis.scale(0.58)),
                hip.add(sheathAxis.scale(0.58)), 11, 0.003);
        line(level, WATER, hip.add(sheathAxis.scale(0.42)).subtract(forward.scale(0.10)),
                hip.add(sheathAxis.scale(0.68)).add(forward.scale(0.10)), 4, 0.002);
        particle(level, ParticleTypes.END_ROD, hip.add(sheathAxis.scale(0.70)));
        // During the last 20 ticks, splashes are added every fourth tick; this also holds once age
        // exceeds maximumTicks.
        if (maximumTicks - age <= 20 && age % 4 == 0) {
            level.sendParticles(ParticleTypes.SPLASH, center.x, center.y + 0.04, center.z,
                    ultimate ? 10 : 7, radius * 0.42, 0.015, radius * 0.42, 0.035);
        }
    }

    public static void horizonRelease(ServerLevel level, Vec3 origin, Vec3 direction,
                                      double halfWidth, boolean ultimate) {
        // Sideways axis across the release direction, with +X used when the direction is vertical
        // or zero.
        Vec3 right = normalized(direction.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0));
        line(level, FOAM, origin.subtract(right.scale(halfWidth)), origin.add(right.scale(halfWidth)),
                ultimate ? 30 : 22, 0.025);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, origin.x, origin.y, origin.z,
                2, halfWidth * 0.25, 0.10, halfWidth * 0.25, 0);
    }

    public static void horizonWake(ServerLevel level, Vec3 from, Vec3 to, Vec3 direction,
                                   double halfWidth, boolean ultimate) {
        Vec3 right = normalized(direction.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0));
        // The wake line sits at the midpoint of from and to.
        Vec3 front = from.add(to).scale(0.5);
        line(level, ultimate ? FOAM : WATER, front.subtract(right.scale(halfWidth)),
                front.add(right.scale(halfWidth)), ultimate ? 18 : 13, 0.018);
        for (int side = -1; side <= 1; side += 2) {
            // Edge splashes are pulled back along direction by a quarter of its length, which is
            // 0.25 blocks when direction has unit length.
            Vec3 edge = front.add(right.scale(side * halfWidth)).subtract(direction.scale(0.25));
            level.sendParticles(ParticleTypes.SPLASH, edge.x, edge.y - 0.12, edge.z,
                    ultimate ? 6 : 3, 0.18, 0.08, 0.18, 0.13);
        }
    }

    public static void riptideMark(ServerLevel level, LivingEntity target, boolean ultimate, long age) {
        // Drawn on every third age only.
        if (age % 3 != 0) return;
        Vec3 c = target.getBoundingBox().getCenter();
        // The orbit radius has a floor of 0.5 so thin targets still show the marks.
        double r = Math.max(0.5, target.getBbWidth() * 0.72);
        double a = age * 0.36;
        // Three or four motes evenly spaced, rising 0.22 each from low on the body, the set
        // turning 0.36 radians per tick.
        for (int i = 0; i < (ultimate ? 4 : 3); i++) {
            double angle = a + i * Math.PI * 2 / (ultimate ? 4 : 3);
            Vec3 p = c.add(Math.cos(angle) * r, -target.getBbHeight() * 0.22 + i * 0.22, Math.sin(angle) * r);
            particle(level, i == 0 ? FOAM : WATER, p);
        }
    }

    public static void riptideCut(ServerLevel level, LivingEntity target, int cut, int totalCuts,
                                  boolean ultimate) {
        Vec3 c = target.getBoundingBox().getCenter();
        double size = Math.max(1.35, target.getBbWidth() * 1.50);
        // The first cut rises, the last falls, and the ones between alternate sideways by parity;
        // with four cuts, 0 rises, 1 leans -X, 2 leans +X, 3 falls. A single cut takes the rising
        // shape.
        Vec3 axis = (cut == 0 ? new Vec3(0.38, 1, 0.38).normalize().scale(size)
                : (cut == totalCuts - 1 ? new Vec3(-0.55, -0.9, 0.35).normalize().scale(size)
                : new Vec3(cut % 2 == 0 ? 1 : -1, 0.12, 0.58).normalize().scale(size)));
        // The final cut is always foam even when not ultimate.
        line(level, ultimate || cut == totalCuts - 1 ? FOAM : WATER,
                c.subtract(axis), c.add(axis), ultimate ? 25 : 18, 0.035);
        level.sendParticles(ParticleTypes.SPLASH, c.x, c.y, c.z, ultimate ? 20 : 12,
                0.45, 0.55, 0.45, cut == 0 ? 0.21 : 0.13);
    }

    public static void echoCut(ServerLevel level, LivingEntity target, long nonce) {
        Vec3 c = target.getBoundingBox().getCenter();
        // The nonce sets yaw in whole degrees 0 to 359 and, from its bits above the ninth, pitch
        // from -38 to +38 degrees. Nonce 1000 gives yaw 280 and pitch -37.
        double yaw = Math.floorMod(nonce, 360L) * Math.PI / 180.0;
        double pitch = (-38.0 + Math.floorMod(nonce >>> 9, 77L)) * Math.PI / 180.0;
        double size = Math.max(1.45, target.getBbWidth() * 1.75);
        Vec3 axis = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
                Math.sin(yaw) * Math.cos(pitch)).normalize().scale(size);
        line(level, FOAM, c.subtract(axis), c.add(axis), 27, 0.04);
        level.sendParticles(ParticleTypes.SPLASH, c.x, c.y, c.z, 22,
                0.50, 0.55, 0.50, 0.16);
    }

    public static void currentWake(ServerLevel level, LivingEntity owner, int stacks, long age) {
        // Skipped while horizontal speed is below 0.05 per tick, and otherwise on all but every
        // third age.
        if (owner.getDeltaMovement().horizontalDistanceSqr() < 0.0025 || age % 3 != 0) return;
        Vec3 forward = horizontal(owner.getDeltaMovement());
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        Vec3 feet = owner.position().add(0, 0.06, 0);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 p = feet.add(right.scale(side * 0.28)).subtract(forward.scale(0.25));
            // Three particles per side from five stacks on, and spray speed rises 0.008 per stack.
            level.sendParticles(ParticleTypes.SPLASH, p.x, p.y, p.z,
                    stacks >= 5 ? 3 : 2, 0.12, 0.025, 0.12, 0.08 + stacks * 0.008);
        }
    }

    public static void basin(ServerLevel level, LivingEntity owner, double charge,
                             boolean ultimate, long age) {
        if (age % 2 != 0) return;
        Vec3 c = owner.position().add(0, 0.08, 0);
        // The radius scales from 55 percent at charge 0 to full at charge 1, so ultimate goes from
        // 1.155 to 2.10; charge is not clamped here.
        double radius = (ultimate ? 2.10 : 1.45) * (0.55 + 0.45 * charge);
        int streams = ultimate ? 7 : 5;
        for (int i = 0; i < streams; i++) {
            // Streams are evenly spaced and turn 0.045 radians per tick, with odd indexes starting
            // 0.45 higher.
            double a = Math.PI * 2 * i / streams + age * 0.045;
            Vec3 edge = c.add(Math.cos(a) * radius, 1.15 + (i & 1) * 0.45, Math.sin(a) * radius);
            // Each stream runs from its raised edge point down into the center.
            line(level, i % 2 == 0 ? FOAM : WATER, edge, c, 5, 0.012);
        }
        level.sendParticles(ParticleTypes.SPLASH, c.x, c.y, c.z,
                ultimate ? 7 : 4, radius * 0.28, 0.03, radius * 0.28, 0.04);
    }

    public static void heavenfallDescent(ServerLevel level, Vec3 center, double radius,
                                         long ticksRemaining, boolean ultimate) {
        // The column shrinks as the strike nears, with a floor of 3: ten ticks remaining gives
        // 13.5.
        double height = Math.max(3.0, ticksRemaining * 1.35);
        int traces = ultimate ? 9 : 6;
        for (int i = 0; i < traces; i++) {
            // Each trace turns a further 2.399963 radians while its distance grows with the square
            // root of its index, so six traces range from 0.289 to 0.957 of the radius.
            double a = i * 2.399963;
            double r = radius * Math.sqrt((i + 0.5) / traces);
            Vec3 top = center.add(Math.cos(a) * r, height + (i % 3), Math.sin(a) * r);
            // Each falling streak is at most 4.5 long.
            line(level, i % 3 == 0 ? FOAM : WATER, top, top.add(0, -Math.min(4.5, height), 0),
                    7, 0.02);
        }
    }

    public static void heavenfallMarker(ServerPlayer caster, Vec3 center, double radius,
                                        long ticksRemaining) {
        // Drawn only when ticksRemaining is even.
        if (ticksRemaining % 2 != 0) return;
        ServerLevel level = caster.serverLevel();
        int points = 28;
        // The ring stays at full radius while 12 or more ticks remain, then shrinks linearly to 86
        // percent at zero; six ticks gives 0.93.
        double contraction = 0.86 + 0.14 * Math.clamp(ticksRemaining / 12.0, 0.0, 1.0);
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2 * i / points;
            // Sent only to the caster with the long-distance flag set, so other players never see
            // the marker.
            targeted(level, caster, i % 4 == 0 ? FOAM : WATER,
                    center.add(Math.cos(angle) * radius * contraction, 0.06,
                            Math.sin(angle) * radius * contraction));
        }
        targeted(level, caster, FOAM, center.add(0, 0.08, 0));
    }

    public static void heavenfallImpact(ServerLevel level, Vec3 center, double radius,
                                        boolean ultimate) {
        level.sendParticles(ParticleTypes.SPLASH, center.x, center.y + 0.20, center.z,
                ultimate ? 90 : 55, radius * 0.45, 0.25, radius * 0.45, 0.55);
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.35, center.z,
                ultimate ? 34 : 20, radius * 0.35, 0.15, radius * 0.35, 0.18);
        // 24 rays 15 degrees apart, each rising 2.2 plus 0.22 of the radius and reaching from a
        // quarter of the radius out to three quarters.
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12;
            Vec3 base = center.add(Math.cos(a) * radius * 0.25, 0.05, Math.sin(a) * radius * 0.25);
            line(level, i % 3 == 0 ? FOAM : WATER, base,
                    base.add(Math.cos(a) * radius * 0.50, 2.2 + radius * 0.22, Math.sin(a) * radius * 0.50),
                    5, 0.05);
        }
    }

    public static void deprivationCut(ServerLevel level, LivingEntity target, long nonce, int trigger) {
        Vec3 c = target.getBoundingBox().getCenter();
        double size = Math.max(2.4, target.getBbWidth() * 2.1);
        // Mixing in the entity id and trigger keeps the yaw different for different targets or
        // triggers sharing a nonce. Pitch comes from the nonce's bits above the seventh and spans
        // -52 to +52 degrees.
        double yaw = Math.floorMod(nonce + target.getId() * 73L + trigger * 41L, 360L) * Math.PI / 180.0;
        double pitch = Math.toRadians(-52.0 + Math.floorMod(nonce >>> 7, 105L));
        Vec3 first = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
                Math.sin(yaw) * Math.cos(pitch)).normalize().scale(size);
        // The second stroke rearranges the first's components, so it always crosses at a related
        // angle, at 78 percent of the first's length.
        Vec3 second = new Vec3(-first.z, first.x * 0.45, first.y).normalize().scale(size * 0.78);
        line(level, FOAM, c.subtract(first), c.add(first), 31, 0.012);
        line(level, DOMAIN, c.subtract(second), c.add(second), 25, 0.009);
        level.sendParticles(ParticleTypes.SPLASH, c.x, c.y, c.z, 18, 0.45, 0.45, 0.45, 0.16);
    }

    /**
     * Sends points + 1 particles including both ends, each with zero spread so speed alone moves
     * it.
     */
    private static void line(ServerLevel level, ParticleOptions particle,
                             Vec3 from, Vec3 to, int points, double speed) {
        for (int i = 0; i <= points; i++) {
            Vec3 p = from.lerp(to, i / (double) points);
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0, 0, 0, speed);
        }
    }

    /**
     * Count 1 with zero spread and speed places a motionless particle at p.
     */
    private static void particle(ServerLevel level, ParticleOptions particle, Vec3 p) {
        level.sendParticles(particle, p.x, p.y, p.z, 1, 0, 0, 0, 0);
    }

    private static void targeted(ServerLevel level, ServerPlayer viewer,
                                 ParticleOptions particle, Vec3 p) {
        level.sendParticles(viewer, particle, true, p.x, p.y, p.z, 1, 0, 0, 0, 0);
    }

    /**
     * Drops the vertical part, so looking straight up or down falls back to +Z.
     */
    private static Vec3 horizontal(Vec3 vector) {
        return normalized(new Vec3(vector.x, 0, vector.z), new Vec3(0, 0, 1));
    }

    /**
     * Vectors with squared length under 1e-8 use the fallback instead of normalizing a near-zero
     * vector.
     */
    private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
        return vector.lengthSqr() < 1.0e-8 ? fallback : vector.normalize();
    }

    private static DustParticleOptions dust(float r, float g, float b, float size) {
        return new DustParticleOptions(new Vector3f(r, g, b), size);
    }

    private WaterParticleVfx() {
    }
}
