/*
 * When Tensura's Truly Unique game rule is on, keeps Demonic Soul and Demon God held by a single
 * player between them. Owners are recorded in the overworld's unique-skill storage. Every public
 * claim or release method checks the rule first, and when it is off a claim succeeds and a release
 * does nothing. A claim fails when `conflictingOwner` finds either skill owned by a different
 * UUID. Those methods are synchronized on the class, so each check and its write run under one
 * lock.
 */
package com.misaria.util;

import com.misaria.registry.MisariaSkills;
import com.misaria.skill.DemonGodSkill;
import com.misaria.skill.DemonicSoulSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Enforces one creation lineage per Truly Unique world.
 *
 * <p>When the Truly Unique game rule is enabled, Demonic Soul and Demon
 * God may only be owned by one player. Ownership is tracked in Tensura's
 * overworld unique storage; promotion releases the Soul claim before
 * claiming the God skill.
 */
public final class DemonicSoulExclusivity {
	/**
	 * Read-only check, used by the unlock hook in SkillGrantService. It is true when the rule is
	 * off or when no other player owns either lineage skill.
	 */
	public static synchronized boolean canClaim(final ServerPlayer player) {
		if (!enabled(player)) return true;
		final ITrulyUnique storage = storage(player);
		final UUID owner = conflictingOwner(storage, player.getUUID());
		return owner == null;
	}

	public static synchronized boolean claimDemonicSoul(final ServerPlayer player) {
		if (!enabled(player)) return true;
		final ITrulyUnique storage = storage(player);
		if (conflictingOwner(storage, player.getUUID()) != null) return false;
		storage.addSkill(demonicSoulId(), player.getUUID());
		storage.markDirty();
		return true;
	}

	/**
	 * Promotion step. After the conflict check, any Soul record belongs to this player or has no
	 * owner, so it is dropped before the God claim is written. A single `markDirty` covers both
	 * changes.
	 */
	public static synchronized boolean transferToDemonGod(final ServerPlayer player) {
		if (!enabled(player)) return true;
		final ITrulyUnique storage = storage(player);
		if (conflictingOwner(storage, player.getUUID()) != null) return false;
		storage.removeSkill(demonicSoulId());
		storage.addSkill(demonGodId(), player.getUUID());
		storage.markDirty();
		return true;
	}

	/**
	 * Claims God directly and leaves any Soul record this player holds untouched.
	 */
	public static synchronized boolean claimDemonGod(final ServerPlayer player) {
		if (!enabled(player)) return true;
		final ITrulyUnique storage = storage(player);
		if (conflictingOwner(storage, player.getUUID()) != null) return false;
		storage.addSkill(demonGodId(), player.getUUID());
		storage.markDirty();
		return true;
	}

	/**
	 * Removes the Soul record only when this player owns it. A record held by another owner, or no
	 * record at all, is left as is.
	 */
	public static synchronized void releaseDemonicSoulClaim(final ServerPlayer player) {
		if (!enabled(player)) return;
		final ITrulyUnique storage = storage(player);
		if (!storage.hasSkill(demonicSoulId())) return;
		if (player.getUUID().equals(storage.getOwner(demonicSoulId()))) {
			storage.removeSkill(demonicSoulId());
			storage.markDirty();
		}
	}

	public static synchronized void releaseDemonGodClaim(final ServerPlayer player) {
		releaseOwned(player, demonGodId());
	}

	public static boolean isLineageSkill(final ManasSkill skill) {
		return skill == MisariaSkills.DEMONIC_SOUL.get() || skill == MisariaSkills.DEMON_GOD.get();
	}

	private static void releaseOwned(final ServerPlayer player, final ResourceLocation id) {
		if (!enabled(player)) return;
		final ITrulyUnique storage = storage(player);
		if (!storage.hasSkill(id)) return;
		if (player.getUUID().equals(storage.getOwner(id))) {
			storage.removeSkill(id);
			storage.markDirty();
		}
	}

	/**
	 * Checks Soul first, then God, and returns the first owner that differs from the claimant. A
	 * null owner or the claimant's own UUID counts as no conflict, so re-claiming a skill the
	 * player already holds succeeds.
	 */
	private static UUID conflictingOwner(final ITrulyUnique storage, final UUID claimant) {
		for (final ResourceLocation id : new ResourceLocation[] {demonicSoulId(), demonGodId()}) {
			if (!storage.hasSkill(id)) continue;
			final UUID owner = storage.getOwner(id);
			if (owner != null && !owner.equals(claimant)) return owner;
		}
		return null;
	}

	private static boolean enabled(final ServerPlayer player) {
		// The rule is read from the player's current level, while `storage` always uses the
		// overworld's storage.
		return player.serverLevel().getGameRules().getBoolean(TensuraGameRules.TRULY_UNIQUE);
	}

	private static ITrulyUnique storage(final ServerPlayer player) {
		return TensuraStorages.getUniqueStorageFrom(player.getServer().overworld());
	}

	private static ResourceLocation demonicSoulId() {
		return ((DemonicSoulSkill) MisariaSkills.DEMONIC_SOUL.get()).getRegistryName();
	}

	private static ResourceLocation demonGodId() {
		return ((DemonGodSkill) MisariaSkills.DEMON_GOD.get()).getRegistryName();
	}

	private DemonicSoulExclusivity() {}
}
