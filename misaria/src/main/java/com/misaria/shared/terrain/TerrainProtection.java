package com.misaria.shared.terrain;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Single checked terrain-authority gate for terrain helpers. */
public final class TerrainProtection {
	private TerrainProtection() {
	}
	/** Returns whether an exact block transition may be published before side effects occur. */
	public static boolean allows(ServerLevel level, BlockPos pos, BlockState replacement, ManasSkillInstance skill, LivingEntity caster) {
		// Cheap state checks come first, so no event is posted when any of them fails.
		if (level == null || pos == null || skill == null || caster == null || caster.level() != level
				|| caster.isRemoved() || !level.isLoaded(pos) || level.isOutsideBuildHeight(pos) || !TensuraGameRules.canSkillGrief(level)) {
			return false;
		}
		// Only players go through spectator, mayInteract and break-event checks. Other casters
		// skip them.
		if (caster instanceof Player player && (player.isSpectator() || !level.mayInteract(player, pos))) {
			return false;
		}
		// The Tensura pre-grief veto is consulted before any NeoForge event.
		if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(skill, level, caster, pos.getX(), pos.getY(), pos.getZ()).isFalse()) {
			return false;
		}
		BlockState current = level.getBlockState(pos);
		// A removal is posted to NeoForge as an ordinary break event.
		if (!current.isAir() && caster instanceof Player player
				&& NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, current, player)).isCanceled()) {
			return false;
		}
		// Placement-like transitions are posted as entity place events reporting the replacement state.
		if (replacement != null && !replacement.isAir()) {
			// The snapshot records the current block. The overrides make listeners see the
			// replacement state instead, with the block below as the placed-against state.
			BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(level.dimension(), level, pos),
					level.getBlockState(pos.below()), caster) {
				@Override public BlockState getPlacedBlock() { return replacement; }
				@Override public BlockState getState() { return replacement; }
			};
			if (NeoForge.EVENT_BUS.post(place).isCanceled()) {
				return false;
			}
		}
		return true;
	}
	/** Notifies integrations after an already authorized transition is committed. */
	public static void changed(ServerLevel level, BlockPos pos, ManasSkillInstance skill, LivingEntity caster) {
		// Performs no checks, so callers must already have passed allows.
		TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(skill, level, caster, pos.getX(), pos.getY(), pos.getZ());
	}
	/** Sets the given state when permitted, skipping positions that already hold it. */
	public static boolean restore(ServerLevel level, BlockPos pos, BlockState replacement, ManasSkillInstance skill, LivingEntity caster) {
		if (replacement == null || !allows(level, pos, replacement, skill, caster)) {
			return false;
		}
		// Positions already holding the state return false without setBlock or notification.
		if (level.getBlockState(pos).equals(replacement)) {
			return false;
		}
		boolean changed = level.setBlock(pos, replacement, 3);
		if (changed) {
			changed(level, pos, skill, caster);
		}
		return changed;
	}
}
