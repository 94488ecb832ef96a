/*
 * Vanilla-particle effects for spell casting that run on either side. cast picks a shape by the
 * skill's path and scales it by progress, which is held ticks divided by cast ticks, capped at 1.
 * gravityCore draws particles falling into a given point. Every shape helper computes its
 * positions from the tick count and passes each particle to emit, which sends it to clients from a
 * server level or adds it locally on a client.
 */
package com.misaria.client;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class MagicVfx {
    public static void cast(Player player, ResourceLocation skillId, int heldTicks, int castTicks) {
        // Effects are drawn only on even held ticks, which halves the particle rate.
        if (skillId == null || heldTicks % 2 != 0) return;
        // For example, 10 held ticks of 40 cast ticks gives 0.25. A castTicks of zero or less
        // divides by 1, so any drawn tick then gives 1.
        double progress = Math.min(1.0D, heldTicks / (double) Math.max(1, castTicks));
        switch (skillId.getPath()) {
            // The push ring grows from radius 1.0 to 3.2 as progress reaches 1, while the pull
            // ring shrinks from 3.0 to 1.0 and turns the other way.
            case "push" -> horizontalRing(player, ParticleTypes.CLOUD, 1.0D + progress * 2.2D, heldTicks * 0.13D, 16, 0.08D);
            case "pull" -> horizontalRing(player, ParticleTypes.REVERSE_PORTAL, 3.0D - progress * 2.0D, -heldTicks * 0.16D, 18, 1.0D);
            case "gravity_amplification" -> verticalRing(player, ParticleTypes.WITCH, 1.2D + progress * 0.5D, heldTicks * 0.12D, 18);
            case "gravity_circle_amplification" -> {
                horizontalRing(player, ParticleTypes.WITCH, 1.8D + progress, heldTicks * 0.08D, 20, 0.03D);
                horizontalRing(player, ParticleTypes.REVERSE_PORTAL, 0.9D + progress * 0.5D, -heldTicks * 0.12D, 12, 0.03D);
            }
            case "flight" -> liftSpiral(player, ParticleTypes.END_ROD, heldTicks, progress);
            case "almighty_push" -> {
                horizontalRing(player, ParticleTypes.CLOUD, 2.0D + progress * 4.0D, heldTicks * 0.06D, 28, 0.12D);
                verticalRing(player, ParticleTypes.GUST, 1.5D + progress * 2.5D, heldTicks * 0.05D, 20);
            }
            case "almighty_pull" -> {
                Vec3 core = player.position().add(0, 4.5D + progress * 2.5D, 0);
                // The pull core rises from 4.5 to 7 blocks above the player, while the sphere
                // around it narrows from radius 4.5 to 2.
                inwardSphere(player, core, 4.5D - progress * 2.5D, heldTicks, 24);
            }
            case "divination" -> clock(player, ParticleTypes.END_ROD, heldTicks, progress, 1.6D);
            // Time stop and time reverse draw nothing here, and this explicit case keeps them out
            // of the default ring.
            case "time_stop", "time_reverse" -> {
            }
            case "disturb_magic" -> brokenRing(player, heldTicks, progress);
            case "detoxification" -> cleansingHelix(player, ParticleTypes.HAPPY_VILLAGER, heldTicks, 1);
            case "advanced_detoxification" -> cleansingHelix(player, ParticleTypes.HAPPY_VILLAGER, heldTicks, 2);
            case "divine_detoxification" -> cleansingHelix(player, ParticleTypes.END_ROD, heldTicks, 3);
            // Any path not listed gets a small enchant ring.
            default -> horizontalRing(player, ParticleTypes.ENCHANT, 1.0D + progress, heldTicks * 0.08D, 12, 0.02D);
        }
    }

    public static void gravityCore(Player player, Vec3 center, double radius, long age, boolean mastered) {
        // On average, half of the calls draw nothing.
        if (!player.level().random.nextBoolean()) return;
        double angle = age * 0.18D + player.level().random.nextDouble() * Math.PI * 2.0D;
        // y lies within half the radius of the centre, and horizontal is chosen so the start point
        // still sits exactly radius away, on the sphere's shell.
        double y = (player.level().random.nextDouble() - 0.5D) * radius;
        double horizontal = Math.sqrt(Math.max(0.0D, radius * radius - y * y));
        Vec3 start = center.add(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
        // Particles head toward the centre, moving faster when mastered (0.22 against 0.16).
        Vec3 velocity = center.subtract(start).normalize().scale(mastered ? 0.22D : 0.16D);
        emit(player, ParticleTypes.REVERSE_PORTAL, start, velocity);
    }

    private static void horizontalRing(Player player, ParticleOptions particle, double radius, double rotation, int points, double rise) {
        Vec3 center = player.position().add(0, 0.08D + rise, 0);
        // The index steps by 2, so only half of points are drawn: 16 points yields 8 particles an
        // eighth of a turn apart.
        for (int i = 0; i < points; i += 2) {
            double a = rotation + Math.PI * 2.0D * i / points;
            emit(player, particle, new Vec3(center.x + Math.cos(a) * radius, center.y, center.z + Math.sin(a) * radius), Vec3.ZERO);
        }
    }

    private static void verticalRing(Player player, ParticleOptions particle, double radius, double rotation, int points) {
        Vec3 center = player.position().add(player.getLookAngle().scale(1.2D)).add(0, 1.0D, 0);
        // The ring stands 1.2 blocks ahead, spanned by the world up axis and right, which is
        // perpendicular to the look. If the player looks straight up or down, the cross product is
        // zero and the points vary only in height.
        Vec3 right = player.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
        for (int i = 0; i < points; i += 2) {
            double a = rotation + Math.PI * 2.0D * i / points;
            Vec3 point = center.add(right.scale(Math.cos(a) * radius)).add(0, Math.sin(a) * radius, 0);
            emit(player, particle, point, Vec3.ZERO);
        }
    }

    private static void liftSpiral(Player player, ParticleOptions particle, int ticks, double progress) {
        for (int i = 0; i < 4; i++) {
            // Four particles a quarter-turn apart each rise through a 30-tick cycle, staggered by
            // 5 ticks, up to a top height of 1.5 plus progress.
            double a = ticks * 0.2D + i * Math.PI / 2.0D;
            double y = 0.1D + ((ticks + i * 5) % 30) / 30.0D * (1.5D + progress);
            emit(player, particle, new Vec3(player.getX() + Math.cos(a) * 0.55D,
                    player.getY() + y, player.getZ() + Math.sin(a) * 0.55D), new Vec3(0, 0.035D, 0));
        }
    }

    private static void inwardSphere(Player player, Vec3 center, double radius, int ticks, int points) {
        // Stepping i by 3 draws every third point of an evenly spread sphere. y spaces the points
        // evenly from top to bottom, and the golden angle moves each one to a new longitude. As a
        // result, 24 points give 8 particles, each drifting inward at 0.08.
        for (int i = 0; i < points; i += 3) {
            double y = 1.0D - 2.0D * (i + 0.5D) / points;
            double r = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double a = i * 2.399963D + ticks * 0.08D;
            Vec3 point = center.add(Math.cos(a) * r * radius, y * radius, Math.sin(a) * r * radius);
            Vec3 velocity = center.subtract(point).normalize().scale(0.08D);
            emit(player, ParticleTypes.REVERSE_PORTAL, point, velocity);
        }
    }

    private static void clock(Player player, ParticleOptions particle, int ticks, double progress, double radius) {
        // The clock face grows from 0.65 of the radius to the full radius with progress. The hand
        // is five particles running from near the centre out to the rim, turning 0.1 radians per
        // tick.
        verticalRing(player, particle, radius * (0.65D + progress * 0.35D), ticks * 0.04D, 24);
        Vec3 center = player.position().add(player.getLookAngle().scale(1.25D)).add(0, 1.0D, 0);
        Vec3 right = player.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
        double hand = ticks * 0.10D;
        for (int i = 1; i <= 5; i++) {
            Vec3 point = center.add(right.scale(Math.cos(hand) * radius * i / 5.0D)).add(0, Math.sin(hand) * radius * i / 5.0D, 0);
            emit(player, particle, point, Vec3.ZERO);
        }
    }

    private static void brokenRing(Player player, int ticks, double progress) {
        Vec3 center = player.position().add(player.getLookAngle().scale(1.5D)).add(0, 1.0D, 0);
        // Skipping every fourth index leaves 12 of the 16 points, with four gaps. The ring lies in
        // the world X-Y plane around a centre ahead of the look, so it does not turn with the
        // player's yaw.
        for (int i = 0; i < 16; i++) {
            if (i % 4 == 0) continue;
            double a = ticks * 0.09D + i * Math.PI * 2.0D / 16.0D;
            double r = 0.8D + progress * 0.8D;
            emit(player, ParticleTypes.CRIT, new Vec3(center.x + Math.cos(a) * r, center.y + Math.sin(a) * r, center.z), Vec3.ZERO);
        }
    }

    private static void cleansingHelix(Player player, ParticleOptions particle, int ticks, int layers) {
        for (int layer = 0; layer < layers; layer++) {
            // Layers start evenly spaced around the circle, and each later layer spins faster and
            // sits 0.2 wider. All layers share one height, which climbs from 0.1 to about 2.03
            // over 30 ticks.
            double a = ticks * (0.12D + layer * 0.03D) + layer * Math.PI * 2.0D / layers;
            double y = 0.1D + (ticks % 30) / 30.0D * 2.0D;
            emit(player, particle, new Vec3(player.getX() + Math.cos(a) * (0.6D + layer * 0.2D),
                    player.getY() + y, player.getZ() + Math.sin(a) * (0.6D + layer * 0.2D)), new Vec3(0, 0.03D, 0));
        }
    }

    /**
     * On a server, one particle is sent to clients with count 0, so the offsets carry the
     * velocity at speed 1. On the client, it is spawned locally with the given velocity.
     */
    private static void emit(Player player, ParticleOptions particle, Vec3 position, Vec3 velocity) {
        if (player.level() instanceof ServerLevel server) {
            server.sendParticles(particle, position.x, position.y, position.z, 0, velocity.x, velocity.y, velocity.z, 1.0D);
        } else {
            player.level().addParticle(particle, position.x, position.y, position.z, velocity.x, velocity.y, velocity.z);
        }
    }

    private MagicVfx() {
    }
}
