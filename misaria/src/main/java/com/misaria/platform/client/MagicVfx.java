/*
 * Spawns the particle patterns shown while a spell is being charged, plus a sphere effect that
 * draws particles towards a core point. cast turns the held ticks into a charge fraction from 0 to
 * 1 and chooses a shape by the skill's path. The private helpers work out particle positions from
 * the player's position, look direction and the held tick count, so each pattern turns or grows
 * from tick to tick. Every particle passes through emit, which broadcasts from a server level and
 * spawns locally anywhere else.
 */
package com.misaria.platform.client;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class MagicVfx {

    /** Spawns the charge-up particles for a spell, every other tick while it is held. */
    public static void cast(Player player, ResourceLocation skill, int held, int cast) {
        // Odd held ticks return early, so a pattern is drawn on every second tick at most. A null
        // skill draws nothing.
        if (skill == null || held % 2 != 0) return;
        // The charge fraction c is clamped to 1 once held reaches cast. The max(1, cast) guard
        // keeps a zero or negative cast from dividing by zero. Example: held 10 and cast 20 give c
        // = 0.5, so the push ring radius is 1.0 + 0.5 * 2.2 = 2.1.
        double c = Math.min(1.0, (double) held / Math.max(1, cast));
        switch (skill.getPath()) {
            case "push" -> horizontalRing(player, ParticleTypes.CLOUD, 1.0 + c * 2.2, held * 0.13, 16, 0.08);
            case "pull" -> horizontalRing(player, ParticleTypes.REVERSE_PORTAL, 3.0 - c * 2.0, -held * 0.16, 18, 1.0);
            case "gravity_amplification" -> verticalRing(player, ParticleTypes.WITCH, 1.2 + c * 0.5, held * 0.12, 18);
            case "gravity_circle_amplification" -> {
                horizontalRing(player, ParticleTypes.WITCH, 1.8 + c, held * 0.08, 20, 0.03);
                horizontalRing(player, ParticleTypes.REVERSE_PORTAL, 0.9 + c * 0.5, -held * 0.12, 12, 0.03);
            }
            case "flight" -> liftSpiral(player, ParticleTypes.END_ROD, held, c);
            case "almighty_push" -> {
                horizontalRing(player, ParticleTypes.CLOUD, 2.0 + c * 4.0, held * 0.06, 28, 0.12);
                verticalRing(player, ParticleTypes.GUST, 1.5 + c * 2.5, held * 0.05, 20);
            }
            case "planetary_devastation" -> {
                // The core starts 4.5 blocks above the feet and rises to 7.0 at full charge, while
                // the sphere radius shrinks from 4.5 to 2.0.
                Vec3 core = player.position().add(0, 4.5 + c * 2.5, 0);
                inwardSphere(player, core, 4.5 - c * 2.5, held, 24);
            }
            case "divination" -> clock(player, ParticleTypes.END_ROD, held, c, 1.6);
            case "time_stop", "time_reverse" -> {} // No charge particles for these.
            case "disturb_magic" -> brokenRing(player, held, c);
            case "detoxification" -> cleansingHelix(player, ParticleTypes.HAPPY_VILLAGER, held, 1);
            case "advanced_detoxification" -> cleansingHelix(player, ParticleTypes.HAPPY_VILLAGER, held, 2);
            case "divine_detoxification" -> cleansingHelix(player, ParticleTypes.END_ROD, held, 3);
            // Any path not listed falls back to a small ring of enchant particles.
            default -> horizontalRing(player, ParticleTypes.ENCHANT, 1.0 + c, held * 0.08, 12, 0.02);
        }
    }

    /** Emits a particle from a random point on a sphere, drawn towards its center. */
    public static void gravityCore(Player player, Vec3 core, double radius, long age, boolean mastered) {
        // Only about half of the calls emit, because the nextBoolean coin flip gates the spawn.
        if (player.level().random.nextBoolean()) {
            double angle = age * 0.18 + player.level().random.nextDouble() * Math.PI * 2.0;
            // The height is drawn from [-radius/2, radius/2), and h is the radius of the circle at
            // that height, so the start point lies on the sphere.
            double y = (player.level().random.nextDouble() - 0.5) * radius;
            double h = Math.sqrt(Math.max(0.0, radius * radius - y * y));
            Vec3 start = core.add(Math.cos(angle) * h, y, Math.sin(angle) * h);
            // The velocity points at the core. Its speed is 0.22 when mastered and 0.16 otherwise.
            Vec3 velocity = core.subtract(start).normalize().scale(mastered ? 0.22 : 0.16);
            emit(player, ParticleTypes.REVERSE_PORTAL, start, velocity);
        }
    }

    /**
     * Places particles on a flat circle around the player's feet, lifted by height plus 0.08.
     * Because i steps by 2, only half of the points are emitted: 16 points give 8 particles spaced
     * π/4 apart. A negative phase step turns the ring the other way.
     */
    private static void horizontalRing(Player player, ParticleOptions particle, double radius,
            double phase, int points, double height) {
        Vec3 base = player.position().add(0, 0.08 + height, 0);
        for (int i = 0; i < points; i += 2) {
            double a = phase + Math.PI * 2.0 * i / points;
            emit(player, particle, new Vec3(base.x + Math.cos(a) * radius, base.y, base.z + Math.sin(a) * radius), Vec3.ZERO);
        }
    }

    /**
     * Places particles on an upright circle centred 1.2 blocks ahead and 1 block up. The circle
     * spans the player's right-hand axis, found as look × up, and the vertical axis. As in
     * horizontalRing, only every second point is emitted.
     */
    private static void verticalRing(Player player, ParticleOptions particle, double radius,
            double phase, int points) {
        Vec3 center = player.position().add(player.getLookAngle().scale(1.2)).add(0, 1.0, 0);
        Vec3 right = player.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
        for (int i = 0; i < points; i += 2) {
            double a = phase + Math.PI * 2.0 * i / points;
            Vec3 p = center.add(right.scale(Math.cos(a) * radius)).add(0, Math.sin(a) * radius, 0);
            emit(player, particle, p, Vec3.ZERO);
        }
    }

    /**
     * Four particles a quarter turn apart orbit at radius 0.55. Each climbs on a 30-tick cycle,
     * offset from the next by 5 ticks. Example: held 10 and i = 1 give (15 % 30) / 30 = 0.5, so y
     * = 0.1 + 0.5 * (1.5 + c).
     */
    private static void liftSpiral(Player player, ParticleOptions particle, int held, double c) {
        for (int i = 0; i < 4; i++) {
            double a = held * 0.2 + i * Math.PI / 2.0;
            double y = 0.1 + ((held + i * 5) % 30) / 30.0 * (1.5 + c);
            emit(player, particle,
                    new Vec3(player.getX() + Math.cos(a) * 0.55, player.getY() + y,
                            player.getZ() + Math.sin(a) * 0.55),
                    new Vec3(0, 0.035, 0));
        }
    }

    /**
     * Stepping i by 3 emits a third of the points, so 24 points give 8 particles. y runs from near
     * 1 down to near -1, and r is the ring radius at that latitude. Each particle moves towards
     * the center at 0.08.
     */
    private static void inwardSphere(Player player, Vec3 center, double radius, int held, int points) {
        for (int i = 0; i < points; i += 3) {
            double y = 1.0 - 2.0 * (i + 0.5) / points;
            double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double a = i * 2.399963 + held * 0.08;
            Vec3 p = center.add(Math.cos(a) * r * radius, y * radius, Math.sin(a) * r * radius);
            Vec3 velocity = center.subtract(p).normalize().scale(0.08);
            emit(player, ParticleTypes.REVERSE_PORTAL, p, velocity);
        }
    }

    /**
     * Draws a ring whose radius grows from 0.65 to 1.0 times radius with charge. A five-particle
     * hand then runs from radius/5 out to radius, and its angle advances 0.1 rad per held tick.
     * The hand's center sits 1.25 blocks ahead, while verticalRing centres the ring at 1.2.
     */
    private static void clock(Player player, ParticleOptions particle, int held, double c, double radius) {
        verticalRing(player, particle, radius * (0.65 + c * 0.35), held * 0.04, 24);
        Vec3 center = player.position().add(player.getLookAngle().scale(1.25)).add(0, 1.0, 0);
        Vec3 right = player.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
        double hand = held * 0.1;
        for (int i = 1; i <= 5; i++) {
            Vec3 p = center.add(right.scale(Math.cos(hand) * radius * i / 5.0))
                    .add(0, Math.sin(hand) * radius * i / 5.0, 0);
            emit(player, particle, p, Vec3.ZERO);
        }
    }

    /**
     * Sixteen slots with every fourth skipped (0, 4, 8, 12) leave 12 particles and four gaps. The
     * radius grows from 0.8 to 1.6. Only the center follows the look direction; the circle itself
     * always lies in the world X-Y plane at that center's z.
     */
    private static void brokenRing(Player player, int held, double c) {
        Vec3 center = player.position().add(player.getLookAngle().scale(1.5)).add(0, 1.0, 0);
        for (int i = 0; i < 16; i++) {
            if (i % 4 == 0) continue;
            double a = held * 0.09 + i * Math.PI * 2.0 / 16.0;
            double r = 0.8 + c * 0.8;
            emit(player, ParticleTypes.CRIT,
                    new Vec3(center.x + Math.cos(a) * r, center.y + Math.sin(a) * r, center.z), Vec3.ZERO);
        }
    }

    /**
     * Emits one rising particle per layer, phased 2π/layers apart. Each higher layer turns faster
     * and sits 0.2 further out. All layers share one height, which climbs from 0.1 towards 2.1 on
     * a 30-tick cycle.
     */
    private static void cleansingHelix(Player player, ParticleOptions particle, int held, int layers) {
        for (int layer = 0; layer < layers; layer++) {
            double a = held * (0.12 + layer * 0.03) + layer * Math.PI * 2.0 / layers;
            double y = 0.1 + (held % 30) / 30.0 * 2.0;
            emit(player, particle,
                    new Vec3(player.getX() + Math.cos(a) * (0.6 + layer * 0.2), player.getY() + y,
                            player.getZ() + Math.sin(a) * (0.6 + layer * 0.2)), new Vec3(0, 0.03, 0));
        }
    }

    /**
     * The server path sends with count 0, so vanilla treats the offset arguments as a motion
     * vector scaled by 1.0 and speed keeps its meaning on both paths.
     */
    private static void emit(Player player, ParticleOptions particle, Vec3 pos, Vec3 speed) {
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(particle, pos.x, pos.y, pos.z, 0, speed.x, speed.y, speed.z, 1.0);
        } else {
            player.level().addParticle(particle, pos.x, pos.y, pos.z, speed.x, speed.y, speed.z);
        }
    }

    private MagicVfx() {}
}
