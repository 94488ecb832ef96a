/*
 * Gates and performs skill-driven block changes. mayModify filters the current block, and the
 * plain replace sets a block only if that filter passes. The caster overload adds the grief
 * gamerule and TerrainProtection.allows checks first, and fires the grief-position event only
 * after a change succeeds. carveEllipsoid uses that overload through an EllipsoidCursor on a timed
 * channel, clearing a bounded slice each tick.
 */
package com.misaria.shared.terrain;

import com.misaria.shared.ability.AbilitySessionRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Caster-checked terrain changes with short-slice carving helpers. */
public final class ProgressiveTerrainOperations {
	/** Returns true when a block may be changed by skill use. */
	public static boolean mayModify(ServerLevel level, BlockPos pos, BlockState state) {
		// Rejects air, block entities, fluids, blocks with negative destroy speed and both Tensura
		// protected tags.
		return level != null && pos != null && state != null && level.isLoaded(pos) && !state.isAir()
				&& !state.hasBlockEntity() && state.getFluidState().isEmpty()
				&& state.getDestroySpeed(level, pos) >= 0.0F // excludes bedrock-like unbreakable blocks
				&& !state.is(TensuraBlockTags.SKILL_UNBREAKABLE) && !state.is(TensuraBlockTags.LABYRINTH_BLOCKS);
	}
	/** Changes one valid position and emits update notifications. */
	public static boolean replace(ServerLevel level, BlockPos pos, BlockState replacement) {
		// Checking that the chunk is loaded before reading the state keeps the call from reaching
		// into unloaded terrain.
		if (level == null || pos == null || !level.isLoaded(pos)) {
			return false;
		}
		BlockState current = level.getBlockState(pos);
		// A null replacement means air; flag 3 both notifies neighbours and sends the change to
		// clients.
		return mayModify(level, pos, current)
				&& level.setBlock(pos, replacement == null ? Blocks.AIR.defaultBlockState() : replacement, 3);
	}
	/** Replaces one block after ordinary permission/tag checks and grief-gamerule checks. */
	public static boolean replace(ServerLevel level, BlockPos pos, BlockState replacement, ManasSkillInstance skill, LivingEntity caster) {
		// The caster must be in the same level as the target.
		if (skill == null || caster == null || caster.level() != level || level == null || pos == null
				|| !level.isLoaded(pos) || !TensuraGameRules.canSkillGrief(level)) {
			return false;
		}
		// Protection events are posted before any change, and mayModify runs afterwards inside
		// replace, so a denial leaves the block untouched.
		if (!TerrainProtection.allows(level, pos, replacement, skill, caster)) {
			return false;
		}
		boolean changed = replace(level, pos, replacement);
		if (changed) {
			// The grief-position event fires only for blocks that actually changed.
			TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(skill, level, caster, pos.getX(), pos.getY(), pos.getZ());
		}
		return changed;
	}
	/** Converts one integer offset to normalized ellipsoid distance. */
	public static double ellipsoidDistance(int x, int y, int z, double horizontalRadius, double verticalRadius) {
		return TerrainGeometryMath.ellipsoidDistance(x, y, z, horizontalRadius, verticalRadius);
	}
	/** Carves an ellipsoid incrementally, preserving caster ownership and protection events. */
	public static void carveEllipsoid(
			ServerLevel level,
			BlockPos center,
			double radius,
			double height,
			ManasSkillInstance skill,
			LivingEntity caster,
			int mode,
			int budget) {
		if (level == null || caster == null || skill == null || caster.level() != level
				|| radius <= 0 || height <= 0 || budget <= 0) {
			return;
		}
		EllipsoidCursor cursor = new EllipsoidCursor(radius, height);
		// Each skill and mode gets its own channel, e.g. skill tensura:earth with mode 2 becomes
		// misaria:terrain/tensura/earth/2.
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath("misaria",
				"terrain/" + skill.getSkillId().getNamespace() + "/" + skill.getSkillId().getPath() + "/" + mode);
		// The lambda captures the cursor, which keeps scan progress across ticks; center, budget
		// and mode stay fixed from the original call.
		AbilitySessionRegistry.timedChannel(id).start(caster, (owner, tick) -> {
			// The carve stops early if the owner dies, is removed, changes level or no longer
			// holds the skill.
			if (!owner.isAlive() || owner.isRemoved() || owner.level() != level
					|| SkillAPI.getSkillsFrom(owner).getSkill(skill.getSkill()).isEmpty()) {
				return AbilitySessionRegistry.Result.CANCEL;
			}
			// Each tick checks at most budget cells and replaces them with air through the full
			// permission path, with the live owner as caster.
			cursor.advance(budget, offset -> replace(level,
					center.offset(offset.x(), offset.y(), offset.z()), Blocks.AIR.defaultBlockState(), skill, owner));
			return cursor.complete() ? AbilitySessionRegistry.Result.COMPLETE
					: AbilitySessionRegistry.Result.CONTINUE;
		}, () -> {
		});
	}
	private ProgressiveTerrainOperations() {
	}
}
