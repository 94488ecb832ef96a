/*
 * Geometry helpers for dash and backstab skills: a rear-arc test, collision-checked dash and flank
 * destinations, a swept hit test along a dash segment and a particle trail. Candidate spots are
 * checked by moving the user's current bounding box there and asking the level for collisions.
 */
package com.misaria.feature.konosuba;

import com.misaria.shared.relationship.MisariaAllyHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Small shared predicates/geometry helpers used by Konosuba active skills. */
public final class KonosubaCombat {
    public static boolean isRearHit(LivingEntity attacker, LivingEntity target) {
        Vec3 forward = target.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        Vec3 toAttacker = attacker.position().subtract(target.position())
                .multiply(1.0, 0.0, 1.0).normalize();
        // Both vectors are flattened; a dot of -0.5 or less puts the attacker within 60 degrees of
        // directly behind, and a degenerate vector never counts.
        return forward.lengthSqr() > 0.01 && toAttacker.lengthSqr() > 0.01
                && forward.dot(toAttacker) <= -0.5;
    }

    public static Vec3 safeDashEnd(LivingEntity user, double distance) {
        Vec3 start = user.position();
        Vec3 direction = user.getLookAngle().normalize();
        Vec3 last = start;
        // Advances in half-block steps along the full look direction and keeps the last
        // unobstructed point, so a blocked first step leaves the user at the start.
        for (double travelled = 0.5; travelled <= distance; travelled += 0.5) {
            Vec3 candidate = start.add(direction.scale(travelled));
            AABB moved = user.getBoundingBox().move(candidate.subtract(start));
            if (!user.level().noCollision(user, moved)) break;
            last = candidate;
        }
        return last;
    }

    public static Vec3 safePositionBehind(LivingEntity user, LivingEntity target) {
        double yaw = Math.toRadians(target.yBodyRot);
        Vec3 forward = new Vec3(-Mth.sin((float) yaw), 0,
                Mth.cos((float) yaw)).normalize();
        // Two 0.6-wide entities give 0.6 + 0.35 = 0.95, so the 1.05 floor applies.
        double separation = Math.max(1.05, (user.getBbWidth() + target.getBbWidth()) * .5 + 0.35);
        Vec3 targetFeet = target.position();
        // Tries straight behind, then 20 and 40 degrees to each side, each at foot level, half a
        // block up, half down and a block up; the first clear spot not touching the target wins,
        // else null.
        double[] angles = {0, -20, 20, -40, 40};
        double[] vertical = {0, .5, -.5, 1};
        for (double degrees : angles) {
            Vec3 behind = rotateY(forward.scale(-1), Math.toRadians(degrees));
            for (double y : vertical) {
                Vec3 candidate = targetFeet.add(behind.scale(separation)).add(0, y, 0);
                AABB moved = user.getBoundingBox().move(candidate.subtract(user.position()));
                if (user.level().noCollision(user, moved)
                        && !moved.intersects(target.getBoundingBox().inflate(0.05))) return candidate;
            }
        }
        return null;
    }

    public static List<LivingEntity> sweptTargets(LivingEntity user, Vec3 start, Vec3 end,
            double width) {
        // The broad box spans the user's box at both ends plus the width; the filter then keeps
        // only entities MisariaAllyHelper does not protect whose centre is within width plus half
        // their own width of the segment.
        AABB path = user.getBoundingBox()
                .move(start.subtract(user.position()))
                .minmax(user.getBoundingBox().move(end.subtract(user.position())))
                .inflate(width);
        return user.level().getEntitiesOfClass(LivingEntity.class, path, target ->
                target != user && !MisariaAllyHelper
                        .isProtected(user, target) && distanceToSegmentSqr(
                        target.getBoundingBox().getCenter(), start, end)
                        <= Math.pow(width + target.getBbWidth() * 0.5, 2));
    }

    public static void dashTrail(LivingEntity user, Vec3 start, Vec3 end, int colourHint) {
        if (!(user.level() instanceof ServerLevel level)) return;
        Vec3 delta = end.subtract(start);
        // At least 8 steps, else three per block: a 5-block dash gives 15 steps and 16 particles,
        // raised to half the user's height.
        int count = Math.max(8, (int) (delta.length() * 3.0));
        for (int i = 0; i <= count; i++) {
            Vec3 p = start.add(delta.scale(i / (double) count));
            level.sendParticles(ParticleTypes.END_ROD, p.x, p.y + user.getBbHeight() * .5,
                    p.z, 1, .08, .12, .08, .01);
        }
    }

    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double length = segment.lengthSqr();
        if (length < 1.0E-8) return point.distanceToSqr(start);
        // Clamping t to [0, 1] makes points past either end measure to that endpoint.
        double t = Math.max(0, Math.min(1, point.subtract(start).dot(segment) / length));
        return point.distanceToSqr(start.add(segment.scale(t)));
    }

    private static Vec3 rotateY(Vec3 value, double radians) {
        double sin = Math.sin(radians), cos = Math.cos(radians);
        return new Vec3(value.x * cos - value.z * sin, value.y, value.x * sin + value.z * cos);
    }

    private KonosubaCombat() {
    }
}
