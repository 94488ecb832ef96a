/*
 * Server-side visuals for gravity magic: magic circle entities placed on the ground or under a
 * target, plus particle and sound effects for push, pull and slam. Floor previews ray-cast from
 * the caster's eyes and snap the hit point onto the nearest collidable block top below it. They
 * then cast a tagged circle and re-pin it flat at that point. Tagged preview circles are found
 * through an integer entity id read from the skill instance's tag under the given key. Standalone
 * circles are returned as UUIDs so the caller can move or discard them later. The render methods
 * take a tick counter and derive rotation, wobble and sound timing from it.
 */
package com.misaria.magic;

import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class GravityMagicVisuals {
   static final String AREA_PREVIEW = "MisariaGravityAreaPreview";
   static final String TARGET_PREVIEW = "MisariaGravityTargetPreview";
   static final String PULL_PREVIEW = "MisariaAlmightyPullPreview";
   private static final double CIRCLE_MODEL_DIAMETER = 1.675D;

   private GravityMagicVisuals() {
   }

   /**
    * Ray-casts along the look direction for at most range blocks, stopping on block collision
    * shapes and ignoring fluids; a miss uses the full-range end point. The point is then dropped
    * onto the ground by scanning from 6 blocks above it down to 16 blocks below, or to range
    * rounded up when that is larger, e.g. range 24.3 scans 25 blocks down.
    */
   static Vec3 aimedFloor(LivingEntity caster, double range) {
      Vec3 eye = caster.getEyePosition();
      Vec3 look = caster.getLookAngle().normalize();
      Vec3 maxEnd = eye.add(look.scale(range));
      BlockHitResult block = caster.level().clip(new ClipContext(eye, maxEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
      Vec3 aimed = block.getType() == HitResult.Type.MISS ? maxEnd : block.getLocation();
      return groundAnchor(caster.level(), aimed, 6, Math.max(16, (int)Math.ceil(range)));
   }

   /**
    * Runs the cast on every call, then looks the circle up by its tag id and re-pins it, so it
    * lies flat and fixed at the aimed floor point whatever the cast placed.
    */
   static void updateFloorPreview(ManasSkillInstance instance, LivingEntity caster, int mode, String tag, double radius, double range, double cost) {
      Vec3 center = aimedFloor(caster, range);
      MagicCircle.castTargetedMagicCircle(tag, circleScale(radius), 25, center, MagicCircleVariant.GRAVITY, true, caster, -1.0F, false, instance.getOrCreateTag(), instance, mode, Pair.of(0.0D, cost));
      stabilizeTaggedCircle(caster, instance, tag, center, radius);
   }

   static void updateTargetPreview(ManasSkillInstance instance, LivingEntity caster, LivingEntity target, int mode, String tag, double radius, double cost) {
      // Sits the circle 0.01 above the target's feet position, just over the floor surface.
      Vec3 center = target.position().add(0.0D, 0.01D, 0.0D);
      MagicCircle.castTargetedMagicCircle(tag, circleScale(radius), 25, center, MagicCircleVariant.GRAVITY, true, caster, -1.0F, false, instance.getOrCreateTag(), instance, mode, Pair.of(0.0D, cost));
      stabilizeTaggedCircle(caster, instance, tag, center, radius);
   }

   static UUID spawnFloorCircle(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, Vec3 center, double radius, int duration) {
      return spawnCircle(level, caster, instance, center, radius, duration);
   }

   /**
    * spawnCircle adds its own 0.01, so a new body circle starts 0.02 above the target's position.
    */
   static UUID spawnBodyCircle(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, LivingEntity target, double radius, int duration) {
      return spawnCircle(level, caster, instance, target.position().add(0.0D, 0.01D, 0.0D), radius, duration);
   }

   /**
    * Does nothing when the id is null, the entity is not loaded, or it is not a MagicCircle.
    * Setting hurtMarked flags the entity for an immediate update to clients.
    */
   static void moveBodyCircle(ServerLevel level, UUID id, LivingEntity target) {
      Entity entity = id == null ? null : level.getEntity(id);
      if (entity instanceof MagicCircle circle) {
         circle.setPos(target.getX(), target.getY() + 0.01D, target.getZ());
         circle.hurtMarked = true;
      }

   }

   /**
    * getInt returns 0 for a missing key, so 0 means no circle is recorded. The key is removed even
    * when the entity is already gone, so the next preview starts fresh.
    */
   static void discardTaggedCircle(LivingEntity caster, ManasSkillInstance instance, String tag) {
      CompoundTag root = instance.getOrCreateTag();
      int id = root.getInt(tag);
      if (id != 0) {
         Entity entity = caster.level().getEntity(id);
         if (entity instanceof MagicCircle) {
            entity.discard();
         }
      }

      root.remove(tag);
   }

   /**
    * Unlike discardTaggedCircle, this discards whatever entity has the UUID, of any type.
    */
   static void discardCircle(ServerLevel level, UUID id) {
      if (id != null) {
         Entity entity = level.getEntity(id);
         if (entity != null) {
            entity.discard();
         }
      }
   }

   /**
    * The path counts as clear when the ray hits nothing, or when it hits at or almost at the end
    * point, with 0.2 of slack on squared distances. For a 5-block path (25 squared), a hit at 4.98
    * gives 24.80 + 0.2 = 25.0 and passes. A hit at 4.9 gives 24.21 and fails.
    */
   static boolean unobstructed(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
      BlockHitResult block = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
      return block.getType() == HitResult.Type.MISS || block.getLocation().distanceToSqr(start) + 0.2D >= end.distanceToSqr(start);
   }

   /**
    * Draws a ring of 28 particles in the plane across forward, centered at least one block ahead,
    * with a radius of at least 1.5. It turns 0.075 rad per tick, and each point's radius wobbles
    * between 0.64 and 1.0 of its base. Points 0, 7, 14 and 21 use gusts and the rest use clouds.
    */
   static void renderPushFront(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 forward, double front, double radius, long tick) {
      Vec3 right = horizontalRight(forward);
      // For forward (0,0,1), right is (-1,0,0) and up is (0,1,0).
      Vec3 up = right.cross(forward).normalize();
      Vec3 center = origin.add(forward.scale(Math.max(1.0D, front)));
      radius = Math.max(1.5D, radius);
      int points = 28;

      for(int index = 0; index < points; ++index) {
         double angle = Math.PI * 2D * (double)index / (double)points + (double)tick * 0.075D;
         double wave = 0.82D + 0.18D * Math.sin((double)tick * 0.11D + (double)index);
         Vec3 offset = right.scale(Math.cos(angle) * radius * wave).add(up.scale(Math.sin(angle) * radius * wave));
         Vec3 point = center.add(offset);
         level.sendParticles(index % 7 == 0 ? ParticleTypes.GUST : ParticleTypes.CLOUD, point.x, point.y, point.z, 1, forward.x * 0.08D, forward.y * 0.08D, forward.z * 0.08D, 0.01D);
      }

      level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL, center.x, center.y, center.z, 1, radius * 0.15D, radius * 0.15D, radius * 0.15D, 0.0D);
      // Sounds play on tick 1 and then on every tick divisible by 20.
      if (tick == 1L || tick % 20L == 0L) {
         level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.ELYTRA_FLYING, caster.getSoundSource(), 1.35F, 0.52F + level.random.nextFloat() * 0.08F);
         level.playSound(null, center.x, center.y, center.z, (SoundEvent)SoundEvents.WIND_CHARGE_BURST.value(), caster.getSoundSource(), 1.1F, 0.48F);
      }

   }

   /**
    * Draws only on even ticks. Orbiting particles each get their own radius: 0.3·pullRange plus
    * 0.045·pullRange per index, with a minimum of 1.25. With pullRange 10, that runs from 3.0 for
    * index 0 to 7.05 for index 9. The height bobs by up to min(2, 0.18·pullRange).
    */
   static void renderPullCore(ServerLevel level, Vec3 center, double pullRange, long tick, boolean mastered) {
      if ((tick & 1L) == 0L) {
         int orbitCount = mastered ? 14 : 10;

         for(int index = 0; index < orbitCount; ++index) {
            double theta = (double)tick * 0.12D + (double)index * (Math.PI * 2D / (double)orbitCount);
            double orbit = Math.max(1.25D, pullRange * (0.3D + (double)index * 0.045D));
            double height = Math.sin(theta * 0.71D) * Math.min(2.0D, pullRange * 0.18D);
            Vec3 point = center.add(Math.cos(theta) * orbit, height, Math.sin(theta) * orbit);
            // The unit vector toward the center, scaled to 0.12, is passed as the particle's
            // offset arguments.
            Vec3 velocity = center.subtract(point).normalize().scale(0.12D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z, 1, velocity.x, velocity.y, velocity.z, 0.0D);
         }

         int sphericalPoints = mastered ? 24 : 16;
         // golden-angle spiral spreads the shell points evenly over the sphere
         double golden = 2.3999632297D;

         for(int index = 0; index < sphericalPoints; ++index) {
            // y runs from near 1 down to near -1 in equal steps. With 16 points, index 0 gives y =
            // 0.9375 and ring ≈ 0.348, so each point lies on a sphere of radius pullRange that
            // turns 0.018 rad per tick.
            double y = 1.0D - 2.0D * ((double)index + 0.5D) / (double)sphericalPoints;
            double ring = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double theta = (double)index * golden + (double)tick * 0.018D;
            level.sendParticles(ParticleTypes.PORTAL, center.x + Math.cos(theta) * ring * pullRange, center.y + y * pullRange, center.z + Math.sin(theta) * ring * pullRange, 1, 0.0D, 0.0D, 0.0D, 0.0D);
         }

      }
   }

   /**
    * Draws one explosion burst, then a ring at 0.8 to 0.965 of radius, cycling in steps of 0.055
    * every four points. Every third point uses the given block's particles and the rest use gusts.
    * Mastered casts use more points and a louder, lower sound.
    */
   static void renderSlam(ServerLevel level, Vec3 center, double radius, BlockState material, boolean mastered) {
      level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.5D, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
      int ringPoints = mastered ? 28 : 20;

      for(int index = 0; index < ringPoints; ++index) {
         double theta = Math.PI * 2D * (double)index / (double)ringPoints;
         double distance = radius * (0.8D + (double)(index % 4) * 0.055D);
         ParticleOptions particle = index % 3 == 0 ? new BlockParticleOption(ParticleTypes.BLOCK, material) : ParticleTypes.GUST;
         level.sendParticles(particle, center.x + Math.cos(theta) * distance, center.y + 0.35D, center.z + Math.sin(theta) * distance, 1, Math.cos(theta) * 0.2D, 0.12D, Math.sin(theta) * 0.2D, 0.05D);
      }

      level.playSound(null, center.x, center.y, center.z, (SoundEvent)SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, mastered ? 3.2F : 2.7F, mastered ? 0.55F : 0.68F);
   }

   /**
    * Returns null when radius is zero or negative, when duration is not positive, or when the
    * level refuses the entity. An XRot of -90 lays the circle flat. The skill instance is copied
    * rather than shared.
    */
   private static UUID spawnCircle(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, Vec3 center, double radius, int duration) {
      if (!(radius <= 0.0D) && duration > 0) {
         MagicCircle circle = new MagicCircle(level, caster);
         circle.setVariant(MagicCircleVariant.GRAVITY);
         circle.setSize(circleScale(radius));
         circle.setLife(duration);
         circle.setSpinning(true);
         circle.setFollowPosition(false);
         circle.setPos(center.x, center.y + 0.01D, center.z);
         circle.setYRot(0.0F);
         circle.setXRot(-90.0F);
         circle.setSkill(instance.copy());
         circle.setOwner(caster);
         return level.addFreshEntity(circle) ? circle.getUUID() : null;
      } else {
         return null;
      }
   }

   /**
    * Scans the column straight down from preferredUp above the aimed block to maxDown below it,
    * clamped to build height, and skips unloaded chunks. The first non-empty collision shape gives
    * its top surface plus 0.01, keeping the aimed x and z. For a bottom slab at y 64, that is 64.5
    * + 0.01. If nothing is found, the floor of the aimed y is used.
    */
   private static Vec3 groundAnchor(Level level, Vec3 aimed, int preferredUp, int maxDown) {
      BlockPos column = BlockPos.containing(aimed);
      int top = Math.min(level.getMaxBuildHeight() - 1, column.getY() + preferredUp);
      int bottom = Math.max(level.getMinBuildHeight(), column.getY() - maxDown);

      for(int y = top; y >= bottom; --y) {
         BlockPos position = new BlockPos(column.getX(), y, column.getZ());
         if (level.hasChunkAt(position)) {
            BlockState state = level.getBlockState(position);
            VoxelShape shape = state.getCollisionShape(level, position);
            if (!shape.isEmpty()) {
               double topY = (double)position.getY() + shape.max(Direction.Axis.Y);
               return new Vec3(aimed.x, topY + 0.01D, aimed.z);
            }
         }
      }

      return new Vec3(aimed.x, Math.floor(aimed.y) + 0.01D, aimed.z);
   }

   /**
    * The radius is used directly as the circle size, with a floor of 0.25.
    */
   private static float circleScale(double radius) {
      return (float)Math.max(0.25D, radius);
   }

   private static void stabilizeTaggedCircle(LivingEntity caster, ManasSkillInstance instance, String tag, Vec3 center, double radius) {
      Entity entity = caster.level().getEntity(instance.getOrCreateTag().getInt(tag));
      if (entity instanceof MagicCircle circle) {
         circle.setSpinning(true);
         circle.setFollowPosition(false);
         circle.setXRot(-90.0F);
         circle.setYRot(0.0F);
         double visualDiameter = radius * 2.0D;
         // Circles wider than 16 blocks are lowered by 0.025 per extra block, capped at 0.49.
         // Radius 10 gives a diameter of 20, so the circle drops 0.1; the cap is reached at a
         // diameter of 35.6.
         double lift = visualDiameter <= 16.0D ? 0.0D : Math.min(0.49D, (visualDiameter - 16.0D) * 0.025D);
         circle.setPos(center.x, center.y - lift, center.z);
         circle.hurtMarked = true;
      }

   }

   /**
    * When forward is almost straight up or down, the cross product with world up nearly vanishes,
    * so a fixed x axis is used instead.
    */
   private static Vec3 horizontalRight(Vec3 forward) {
      Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
      if (right.lengthSqr() < 1.0E-6D) {
         right = new Vec3(1.0D, 0.0D, 0.0D);
      }

      return right.normalize();
   }
}
