// Stand-in for Tensura's ObjectSelectionHelper: what an entity looks at (entities along its view ray, the block hit by Level.clip).
package io.github.manasmods.tensura.util;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {}

    /** The block the entity looks at within range (a miss at the range's end when none). */
    public static BlockHitResult getPlayerPOVHitResult(Level level, Entity entity, ClipContext.Fluid fluid, double range) {
        Vec3 eye = entity.getEyePosition();
        Vec3 end = eye.add(entity.getLookAngle().scale(range));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, entity));
    }

    /** The living entity the user looks at within range; blocks stop the ray unless throughBlocks. */
    public static LivingEntity getTargetingEntity(LivingEntity user, double range, boolean throughBlocks) {
        return getTargetingEntity(LivingEntity.class, user, range, 0.0D, throughBlocks, false, false);
    }

    /** As above; ignoreAllies skips entities allied to the user. */
    public static LivingEntity getTargetingEntity(LivingEntity user, double range, boolean throughBlocks, boolean ignoreAllies) {
        return getTargetingEntity(LivingEntity.class, user, range, 0.0D, throughBlocks, ignoreAllies, false);
    }

    /** Any entity the user looks at, with hit boxes grown by inflate. */
    public static Entity getTargetingEntity(LivingEntity user, double range, double inflate, boolean throughBlocks, boolean ignoreAllies) {
        return getTargetingEntity(Entity.class, user, range, inflate, throughBlocks, ignoreAllies, false);
    }

    public static <T extends Entity> T getTargetingEntity(Class<T> type, LivingEntity user, double range, double inflate, boolean throughBlocks) {
        return getTargetingEntity(type, user, range, inflate, throughBlocks, false, false);
    }

    /**
     * The nearest entity of the class whose (inflated) box the user's view ray crosses within range.
     * Blocks stop the ray unless throughBlocks; ignoreAllies skips entities allied to the user;
     * includeSpectators also counts spectators. Projectiles (magic circles too) the user owns are skipped.
     */
    public static <T extends Entity> T getTargetingEntity(Class<T> type, LivingEntity user, double range, double inflate,
                                                          boolean throughBlocks, boolean ignoreAllies, boolean includeSpectators) {
        Level level = user.level();
        Vec3 eye = user.getEyePosition();
        Vec3 end = eye.add(user.getLookAngle().scale(range));
        if (!throughBlocks) {
            HitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
            if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        }
        Predicate<T> valid = candidate -> candidate != user && candidate.isAlive()
                && !(candidate instanceof Projectile projectile && projectile.ownedBy(user))
                && (includeSpectators || !candidate.isSpectator())
                && (!ignoreAllies || !user.isAlliedTo(candidate));
        AABB search = new AABB(eye, end).inflate(1.0D + inflate);
        T best = null;
        double bestDistance = Double.MAX_VALUE;
        for (T candidate : level.getEntitiesOfClass(type, search, valid)) {
            AABB box = candidate.getBoundingBox().inflate(inflate);
            Vec3 hit = box.contains(eye) ? eye : box.clip(eye, end).orElse(null);
            if (hit == null) continue;
            double distance = eye.distanceToSqr(hit);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }
}
