/*
 * Places, sizes and removes TenSura gravity MagicCircle entities, and draws the particle and sound
 * effects for push, pull and slam. Preview circles are keyed by a tag string. Their entity ids sit
 * in a per-skill compound inside the caster's persistent data, which castingState gives out. Each
 * preview update runs the cast call with that compound and then stabilizeTaggedCircle, which reads
 * the id back from the same tag and forces the circle's pose. Spawned circles are tracked by the
 * UUID that the spawn methods return, so callers can later move or discard them.
 */
package com.misaria.feature.gravity.magic;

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
import net.minecraft.nbt.Tag;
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

/**
 * TenSura MagicCircle is the visual language; this helper owns model sizing and nearby placement.
 */
final class GravityMagicVisuals {

	/** TenSura's MagicCircle model is roughly 1.675 blocks wide, not 1.0. */
	private static final double CIRCLE_MODEL_DIAMETER = 1.675;
	/**
	 * Key in the caster's persistent data whose compound holds one child compound per skill, each
	 * mapping preview tags to entity ids.
	 */
	private static final String PREVIEW_ROOT = "MisariaGravityCastingPreviews";
	static final String AREA_PREVIEW = "MisariaGravityAreaPreview";
	static final String TARGET_PREVIEW = "MisariaGravityTargetPreview";
	static final String PULL_PREVIEW = "MisariaAlmightyPullPreview";

	private GravityMagicVisuals() {
	}

	/**
	 * Casts a ray from the eyes along the look vector for range blocks, against block colliders
	 * only with fluids ignored. A miss falls back to the ray's end point, which is then snapped to
	 * ground. The ground search covers 6 blocks up and at least 16 down: range 10 searches 16
	 * down, range 30.2 searches 31.
	 */
	static Vec3 aimedFloor(final LivingEntity caster, final double range) {
		final Vec3 eye = caster.getEyePosition();
		final Vec3 direction = caster.getLookAngle().normalize();
		final Vec3 end = eye.add(direction.scale(range));
		final BlockHitResult hit = caster.level().clip(new ClipContext(
				eye,
				end,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				caster
		));
		Vec3 hint = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
		hint = groundAnchor(caster.level(), hint, 6, Math.max(16, (int) Math.ceil(range)));
		return hint;
	}

	/**
	 * Places or refreshes the tagged preview circle flat on the floor at the caster's aim point.
	 */
	static void updateFloorPreview(
			final ManasSkillInstance instance,
			final LivingEntity caster,
			final int mode,
			final String tag,
			final double radius,
			final double range,
			final double stored
	) {
		final Vec3 anchor = aimedFloor(caster, range);
		final CompoundTag cast = castingState(caster, instance);
		MagicCircle.castTargetedMagicCircle(
				tag,
				circleScale(radius),
				25,
				anchor,
				MagicCircleVariant.GRAVITY,
				true,
				caster,
				-1,
				false,
				cast,
				instance,
				mode,
				Pair.of(0.0, stored)
		);
		// Runs after the cast call, so the spin, pose and position set there are the last ones
		// applied in this update.
		stabilizeTaggedCircle(caster, instance, tag, anchor, radius);
	}

	/**
	 * Same flow as the floor preview, but anchored at the target's feet with no raycast or ground
	 * search.
	 */
	static void updateTargetPreview(
			final ManasSkillInstance instance,
			final LivingEntity caster,
			final LivingEntity target,
			final int mode,
			final String tag,
			final double radius,
			final double stored
	) {
		/* Lift the circle slightly above the target's feet. */
		final Vec3 anchor = target.position().add(0, 0.01, 0);
		final CompoundTag cast = castingState(caster, instance);
		MagicCircle.castTargetedMagicCircle(
				tag,
				circleScale(radius),
				25,
				anchor,
				MagicCircleVariant.GRAVITY,
				true,
				caster,
				-1,
				false,
				cast,
				instance,
				mode,
				Pair.of(0.0, stored)
		);
		stabilizeTaggedCircle(caster, instance, tag, anchor, radius);
	}

	static UUID spawnFloorCircle(
			final ServerLevel level,
			final LivingEntity caster,
			final ManasSkillInstance instance,
			final Vec3 anchor,
			final double radius,
			final int life
	) {
		// spawnCircle adds its own 0.01 lift, and this anchor is passed through unchanged; the
		// result is null when radius or life is not positive or the level rejects the entity.
		return spawnCircle(level, caster, instance, anchor, radius, life);
	}

	static UUID spawnBodyCircle(
			final ServerLevel level,
			final LivingEntity caster,
			final ManasSkillInstance instance,
			final LivingEntity target,
			final double radius,
			final int life
	) {
		return spawnCircle(level, caster, instance, target.position().add(0, 0.01, 0), radius, life);
	}

	/**
	 * A null id, a missing entity or an entity that is not a MagicCircle is ignored. Otherwise the
	 * circle is re-placed 0.01 above the target's feet and hurtMarked is set.
	 */
	static void moveBodyCircle(final ServerLevel level, final UUID id, final LivingEntity target) {
		final Entity entity = id == null ? null : level.getEntity(id);
		if (entity instanceof MagicCircle circle) {
			circle.setPos(target.getX(), target.getY() + 0.01, target.getZ());
			circle.hurtMarked = true;
		}
	}

	/**
	 * getInt gives 0 for an absent tag, so 0 means no circle. Only a MagicCircle is discarded, so
	 * a non-circle entity under that id is left alone. The tag is removed in every case.
	 */
	static void discardTaggedCircle(final LivingEntity caster, final ManasSkillInstance instance, final String tag) {
		final CompoundTag cast = castingState(caster, instance);
		final int id = cast.getInt(tag);
		if (id != 0) {
			final Entity entity = caster.level().getEntity(id);
			if (entity instanceof MagicCircle) {
				entity.discard();
			}
		}
		cast.remove(tag);
	}

	/**
	 * Discards whatever entity has this UUID, with no type check, and does nothing for a null id
	 * or an entity not found.
	 */
	static void discardCircle(final ServerLevel level, final UUID id) {
		if (id == null) {
			return;
		}
		final Entity entity = level.getEntity(id);
		if (entity != null) {
			entity.discard();
		}
	}

	/**
	 * True when the ray from from to to hits no collider, or the hit lies at about the target's
	 * distance. With from and to 5 blocks apart (25 squared), a hit at 4.98 blocks gives 24.80 +
	 * 0.2 = 25.0, which is at least 25 and so counts as clear.
	 */
	static boolean unobstructed(
			final ServerLevel level,
			final LivingEntity caster,
			final Vec3 from,
			final Vec3 to
	) {
		final BlockHitResult hit = level.clip(new ClipContext(
				from,
				to,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				caster
		));
		return hit.getType() == HitResult.Type.MISS
				|| hit.getLocation().distanceToSqr(from) + 0.2 >= to.distanceToSqr(from);
	}

	/** Rotating ring of gust and cloud particles in front of the caster. */
	static void renderPushFront(
			final ServerLevel level,
			final LivingEntity caster,
			final Vec3 origin,
			final Vec3 look,
			final double range,
			final double width,
			final long ticks
	) {
		// right and up span the plane across the look direction, and the ring is centered at least
		// 1 block ahead with a radius of at least 1.5.
		final Vec3 right = horizontalRight(look);
		final Vec3 up = right.cross(look).normalize();
		final Vec3 wall = origin.add(look.scale(Math.max(1, range)));
		final double radius = Math.max(1.5, width);
		final int streamLines = 28;
		for (int index = 0; index < streamLines; index++) {
			// The ring turns 0.075 rad per tick, about 84 ticks per turn. wave makes each point's
			// radius breathe between 0.64 and 1.0 of radius.
			final double angle = Math.PI * 2 * index / streamLines + ticks * 0.075;
			final double wave = 0.82 + 0.18 * Math.sin(ticks * 0.11 + index);
			final Vec3 point = wall
					.add(right.scale(Math.cos(angle) * radius * wave))
					.add(up.scale(Math.sin(angle) * radius * wave));
			// Indices 0, 7, 14 and 21 use gust particles, which is 4 of the 28; the rest are
			// clouds.
			level.sendParticles(
					index % 7 == 0 ? ParticleTypes.GUST : ParticleTypes.CLOUD,
					point.x, point.y, point.z,
					1,
					look.x * 0.08, look.y * 0.08, look.z * 0.08, 0.01
			);
		}
		/* One small gust emitter at the ring's center. */
		level.sendParticles(
				ParticleTypes.GUST_EMITTER_SMALL,
				wall.x, wall.y, wall.z,
				1,
				radius * 0.15, radius * 0.15, radius * 0.15,
				0
		);
		// Sounds play on tick 1 and then on every twentieth tick, so they do not stack up each
		// tick.
		if (ticks == 1 || ticks % 20 == 0) {
			level.playSound(
					null,
					origin.x,
					origin.y,
					origin.z,
					SoundEvents.ELYTRA_FLYING,
					caster.getSoundSource(),
					1.35F,
					0.52F + level.random.nextFloat() * 0.08F
			);
			level.playSound(
					null,
					wall.x,
					wall.y,
					wall.z,
					SoundEvents.WIND_CHARGE_BURST.value(),
					caster.getSoundSource(),
					1.1F,
					0.48F
			);
		}
	}

	/** Inward swirl plus a spherical particle shell around the center. */
	static void renderPullCore(
			final ServerLevel level,
			final Vec3 center,
			final double radius,
			final long ticks,
			final boolean payloadMastered
	) {
		/* Particles are drawn only on even ticks. */
		if ((ticks & 1L) != 0L) {
			return;
		}
		// Mastery raises the swirl from 10 to 14 points and the shell from 16 to 24.
		final int swirl = payloadMastered ? 14 : 10;
		for (int index = 0; index < swirl; index++) {
			final double offset = ticks * 0.12 + index * (Math.PI * 2 / swirl);
			// Each swirl point sits farther out: with radius 10, index 9 gives 10 × 0.705 = 7.05
			// blocks, never less than 1.25. The vertical bob amplitude is 0.18 of radius, capped
			// at 2.
			final double ring = Math.max(1.25, radius * (0.30 + index * 0.045));
			final double vertical = Math.sin(offset * 0.71) * Math.min(2.0, radius * 0.18);
			final Vec3 source = center.add(Math.cos(offset) * ring, vertical, Math.sin(offset) * ring);
			final Vec3 motion = center.subtract(source).normalize().scale(0.12);
			level.sendParticles(
					ParticleTypes.REVERSE_PORTAL,
					source.x, source.y, source.z,
					1,
					motion.x, motion.y, motion.z,
					0
			);
		}
		final int shell = payloadMastered ? 24 : 16;
		for (int index = 0; index < shell; index++) {
			/* Golden-angle distribution over the sphere shell. */
			final double y = 1.0 - 2.0 * (index + 0.5) / shell;
			final double ringScale = Math.sqrt(Math.max(0, 1.0 - y * y));
			final double angle = index * 2.3999632297 + ticks * 0.018;
			level.sendParticles(
					ParticleTypes.PORTAL,
					center.x + Math.cos(angle) * ringScale * radius,
					center.y + y * radius,
					center.z + Math.sin(angle) * ringScale * radius,
					1,
					0,
					0,
					0,
					0
			);
		}
	}

	static void renderSlam(
			final ServerLevel level,
			final Vec3 center,
			final double radius,
			final BlockState ground,
			final boolean payloadMastered
	) {
		level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.5, center.z, 1, 0, 0, 0, 0);
		final int debris = payloadMastered ? 28 : 20;
		for (int index = 0; index < debris; index++) {
			final double angle = Math.PI * 2 * index / debris;
			// The radial distance cycles through 0.80, 0.855, 0.91 and 0.965 of radius, staggering
			// the debris ring.
			final double radial = radius * (0.80 + index % 4 * 0.055);
			// Every third index spawns a block particle of the ground state, which is 7 of 20
			// unmastered; the rest are gusts.
			final ParticleOptions particle = index % 3 == 0
					? new BlockParticleOption(ParticleTypes.BLOCK, ground)
					: ParticleTypes.GUST;
			level.sendParticles(
					particle,
					center.x + Math.cos(angle) * radial,
					center.y + 0.35,
					center.z + Math.sin(angle) * radial,
					1,
					Math.cos(angle) * 0.20,
					0.12,
					Math.sin(angle) * 0.20,
					0.05
			);
		}
		// A mastered slam is louder (3.2 against 2.7) and lower pitched (0.55 against 0.68).
		level.playSound(
				null,
				center.x,
				center.y,
				center.z,
				SoundEvents.GENERIC_EXPLODE.value(),
				SoundSource.PLAYERS,
				payloadMastered ? 3.2F : 2.7F,
				payloadMastered ? 0.55F : 0.68F
		);
	}

	private static UUID spawnCircle(
			final ServerLevel level,
			final LivingEntity caster,
			final ManasSkillInstance instance,
			final Vec3 position,
			final double radius,
			final int life
	) {
		// A non-positive radius or life spawns nothing and returns null.
		if (radius <= 0 || life <= 0) {
			return null;
		}
		final MagicCircle circle = new MagicCircle(level, caster);
		circle.setVariant(MagicCircleVariant.GRAVITY);
		circle.setSize(circleScale(radius));
		circle.setLife(life);
		circle.setSpinning(true);
		circle.setFollowPosition(false);
		circle.setPos(position.x, position.y + 0.01, position.z);
		circle.setYRot(0);
		circle.setXRot(-90.0F);
		// The circle is given a copy of the skill instance, not the caller's object.
		circle.setSkill(instance.copy());
		circle.setOwner(caster);
		// Returns null when the level refuses the entity, so callers must handle a null id.
		return level.addFreshEntity(circle) ? circle.getUUID() : null;
	}

	/**
	 * Scans from up blocks above the hint's block down to down blocks below it, clamped to the
	 * build limits, and skips unloaded positions. It returns the top of the first non-empty
	 * collision shape plus 0.01, keeping the hint's x and z. For example, air above a bottom slab
	 * at y 63 gives 63.5 + 0.01 = 63.51. If nothing is found, floor(hint.y) + 0.01 is used.
	 */
	private static Vec3 groundAnchor(final Level level, final Vec3 hint, final int up, final int down) {
		final BlockPos base = BlockPos.containing(hint);
		final int top = Math.min(level.getMaxBuildHeight() - 1, base.getY() + up);
		final int bottom = Math.max(level.getMinBuildHeight(), base.getY() - down);
		for (int y = top; y >= bottom; y--) {
			final BlockPos pos = new BlockPos(base.getX(), y, base.getZ());
			if (!level.isLoaded(pos)) {
				continue;
			}
			/* Only blocks with a collision shape count as ground; passable blocks are skipped. */
			final BlockState state = level.getBlockState(pos);
			final VoxelShape shape = state.getCollisionShape(level, pos);
			if (!shape.isEmpty()) {
				final double floor = pos.getY() + shape.max(Direction.Axis.Y);
				return new Vec3(hint.x, floor + 0.01, hint.z);
			}
		}
		return new Vec3(hint.x, Math.floor(hint.y) + 0.01, hint.z);
	}

	/**
	 * The circle size is the diameter divided by the model width, with a floor of 0.25.
	 */
	private static float circleScale(final double radius) {
		final double model = Math.max(0.25, radius * 2.0 / CIRCLE_MODEL_DIAMETER);
		return (float) model;
	}

	/**
	 * Keeps the tagged circle spinning, flat and unrotated at the anchor. Circles wider than
	 * 16 blocks are lowered slightly, by at most 0.49 blocks.
	 */
	private static void stabilizeTaggedCircle(
			final LivingEntity caster,
			final ManasSkillInstance instance,
			final String tag,
			final Vec3 anchor,
			final double radius
	) {
		final CompoundTag cast = castingState(caster, instance);
		final Entity entity = caster.level().getEntity(cast.getInt(tag));
		if (entity instanceof MagicCircle circle) {
			circle.setSpinning(true);
			circle.setFollowPosition(false);
			circle.setXRot(-90.0F);
			circle.setYRot(0);
			final double selected = radius * 2.0;
			final double overflow = selected <= 16 ? 0.0 : Math.min(0.49, (selected - 16.0) * 0.025);
			circle.setPos(anchor.x, anchor.y - overflow, anchor.z);
			circle.hurtMarked = true;
		}
	}

	/**
	 * Crossing the look vector with world up gives a horizontal right vector. When looking almost
	 * straight up or down the product nearly vanishes, so the x axis is used instead.
	 */
	private static Vec3 horizontalRight(final Vec3 look) {
		Vec3 right = look.cross(new Vec3(0, 1, 0));
		if (right.lengthSqr() < 1.0E-6) {
			right = new Vec3(1, 0, 0);
		}
		return right.normalize();
	}

	/**
	 * getCompound hands back a detached empty compound when the key is absent, so both the skill
	 * compound and the root are put back. Writes to the returned compound then persist. The key is
	 * the skill id, or the class name when there is none, with ':', '.' and '/' replaced by '_':
	 * misaria:gravity/pull becomes misaria_gravity_pull.
	 */
	private static CompoundTag castingState(final LivingEntity caster, final ManasSkillInstance instance) {
		final CompoundTag root = caster.getPersistentData().getCompound(PREVIEW_ROOT);
		final String id = instance.getSkillId() == null ?
				instance.getSkill().getClass().getName() :
				instance.getSkillId().toString();
		final String key = id.replace(':', '_').replace('.', '_').replace('/', '_');
		final CompoundTag state = root.getCompound(key);
		if (!root.contains(key, Tag.TAG_COMPOUND)) {
			root.put(key, state);
		}
		caster.getPersistentData().put(PREVIEW_ROOT, root);
		return state;
	}
}
