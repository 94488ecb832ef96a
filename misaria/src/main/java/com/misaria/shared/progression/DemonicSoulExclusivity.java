/*
 * Keeps the Demonic Soul and Demon God skills to a single owner across the server when the
 * TRULY_UNIQUE game rule is on, recording claims in the overworld's truly-unique storage. Each
 * claim or transfer first asks conflictingOwner whether another UUID holds either skill; on a
 * conflict it returns false, otherwise it writes this player as owner and marks the storage dirty.
 * With the rule off, every method returns true or does nothing without touching storage. The
 * public mutators are synchronized on the class, so a check and its write cannot interleave with
 * another call to these methods.
 */
package com.misaria.shared.progression;

import com.misaria.feature.mushoku.skill.DemonGodSkill;
import com.misaria.feature.mushoku.skill.DemonicSoulSkill;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class DemonicSoulExclusivity {
    /**
     * Read-only check: the player's own existing claim never blocks them, only an entry owned by a
     * different UUID.
     */
    public static synchronized boolean canClaim(ServerPlayer player) {
        if (!enabled(player)) return true;
        ITrulyUnique storage = storage(player);
        UUID owner = conflictingOwner(storage, player.getUUID());
        return owner == null;
    }

    public static synchronized boolean claimDemonicSoul(ServerPlayer player) {
        if (!enabled(player)) return true;
        ITrulyUnique storage = storage(player);
        if (conflictingOwner(storage, player.getUUID()) != null) return false;
        storage.addSkill(demonicSoulId(), player.getUUID());
        // Marked dirty after each change so the storage records that it holds unsaved data.
        storage.markDirty();
        return true;
    }

    /**
     * A transfer is refused if another UUID owns either skill; after that check the Demonic Soul
     * entry can only be unowned or this player's, so removing it cannot take another player's
     * claim.
     */
    public static synchronized boolean transferToDemonGod(ServerPlayer player) {
        if (!enabled(player)) return true;
        ITrulyUnique storage = storage(player);
        if (conflictingOwner(storage, player.getUUID()) != null) return false;
        storage.removeSkill(demonicSoulId());
        storage.addSkill(demonGodId(), player.getUUID());
        storage.markDirty();
        return true;
    }

    public static synchronized boolean claimDemonGod(ServerPlayer player) {
        if (!enabled(player)) return true;
        ITrulyUnique storage = storage(player);
        if (conflictingOwner(storage, player.getUUID()) != null) return false;
        storage.addSkill(demonGodId(), player.getUUID());
        storage.markDirty();
        return true;
    }

    /**
     * Removes the entry only when this player is its recorded owner, so one player cannot free
     * another's claim.
     */
    public static synchronized void releaseDemonicSoulClaim(ServerPlayer player) {
        if (!enabled(player)) return;
        ITrulyUnique storage = storage(player);
        if (storage.hasSkill(demonicSoulId()) && player.getUUID().equals(storage.getOwner(demonicSoulId()))) {
            storage.removeSkill(demonicSoulId());
            storage.markDirty();
        }
    }

    /**
     * Same owner-checked release as for Demonic Soul, through the shared helper.
     */
    public static synchronized void releaseDemonGodClaim(ServerPlayer player) {
        releaseOwned(player, demonGodId());
    }

    public static boolean isLineageSkill(ManasSkill skill) {
        return skill == MisariaSkills.DEMONIC_SOUL.get() || skill == MisariaSkills.DEMON_GOD.get();
    }

    private static void releaseOwned(ServerPlayer player, ResourceLocation id) {
        if (!enabled(player)) return;
        ITrulyUnique storage = storage(player);
        if (storage.hasSkill(id) && player.getUUID().equals(storage.getOwner(id))) {
            storage.removeSkill(id);
            storage.markDirty();
        }
    }

    /**
     * Example: if Demonic Soul is owned by UUID A and B claims, A is returned; if A claims, the
     * loop moves on to Demon God. An entry with a null owner never counts as a conflict.
     */
    private static UUID conflictingOwner(ITrulyUnique storage, UUID claimant) {
        for (ResourceLocation id : new ResourceLocation[]{demonicSoulId(), demonGodId()}) {
            if (!storage.hasSkill(id)) continue;
            UUID owner = storage.getOwner(id);
            if (owner != null && !owner.equals(claimant)) return owner;
        }
        return null;
    }

    private static boolean enabled(ServerPlayer player) {
        // The rule is read from the player's current level, while claims are always kept in the
        // overworld's storage.
        return player.serverLevel().getGameRules().getBoolean(TensuraGameRules.TRULY_UNIQUE);
    }

    private static ITrulyUnique storage(ServerPlayer player) {
        // Overworld storage gives one claim record for the whole server, whatever dimension the
        // player is in.
        return TensuraStorages.getUniqueStorageFrom(player.getServer().overworld());
    }

    private static ResourceLocation demonicSoulId() {
        // Casts to the concrete skill class to read its registry name, which serves as the storage
        // key.
        return ((DemonicSoulSkill) MisariaSkills.DEMONIC_SOUL.get()).getRegistryName();
    }

    private static ResourceLocation demonGodId() {
        return ((DemonGodSkill) MisariaSkills.DEMON_GOD.get()).getRegistryName();
    }

    private DemonicSoulExclusivity() {
    }
}
