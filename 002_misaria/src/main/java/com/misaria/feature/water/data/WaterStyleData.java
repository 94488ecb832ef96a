/*
 * Keeps each player's Water style progress in one compound under the player's persistent data: a
 * bitmask of learned arts, a bitmask of mastered arts, and flags for skill initialization, a
 * pending evolution handoff and the Endless Current toggle. Every accessor except clear and
 * copyAfterDeath goes through root, which creates the compound on demand and wipes it when its
 * schema number is stale, so even read calls can write. Art bits come from enum ordinals, so
 * reordering the enum changes what saved masks mean. Mastering all five other arts through
 * completeArtTrial grants Deprivation Sword Kingdom, and revoking any of them takes it away again.
 */
package com.misaria.feature.water.data;

import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Server-authoritative ownership and mastery data for Water Saint arts. */
public final class WaterStyleData {
    /**
     * Key of the compound inside the player's persistent data; clear removes it and copyAfterDeath
     * copies it whole.
     */
    private static final String ROOT = "misaria_water_style";
    private static final String SCHEMA = "schema_version";
    // Saves older than this version are discarded rather than upgraded.
    private static final int SCHEMA_VERSION = 8;
    private static final String ARTS = "arts";
    private static final String MASTERED = "mastered_arts";
    private static final String EVOLUTION_HANDOFF = "evolution_handoff";
    private static final String ULTIMATE_INITIALIZED = "ultimate_initialized";
    private static final String CURRENT_ENABLED = "endless_current_enabled";
    private static final String UNIQUE_INITIALIZED = "unique_initialized";
    /**
     * Single-bit counter categories that combine to REQUIRED_COUNTER_TYPES = 7; they are separate
     * from Art bits, this class never stores them, and WaterTrialRules reads them.
     */
    public static final int COUNTER_MELEE = 1;
    public static final int COUNTER_PROJECTILE = 2;
    public static final int COUNTER_MAGIC = 4;
    public static final int REQUIRED_COUNTER_TYPES = COUNTER_MELEE | COUNTER_PROJECTILE | COUNTER_MAGIC;

    /**
     * Returns the live compound rather than a copy, so every put by a caller lands in the player's
     * saved data; migrate runs on every call.
     */
    public static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(ROOT, Tag.TAG_COMPOUND)) persistent.put(ROOT, new CompoundTag());
        CompoundTag data = persistent.getCompound(ROOT);
        migrate(data);
        return data;
    }

    /** Resets any save that predates the current schema version. */
    static void migrate(CompoundTag data) {
        // A missing key reads as 0, so a freshly created compound also takes this branch and just
        // gets version 8 stamped, while a save stamped 7 loses every art, mastery and flag.
        if (data.getInt(SCHEMA) < SCHEMA_VERSION) {
            // Keys are copied into a new list first because removing entries while iterating the
            // live key set would risk a ConcurrentModificationException.
            for (String key : new ArrayList<>(data.getAllKeys())) data.remove(key);
            data.putInt(SCHEMA, SCHEMA_VERSION);
        }
    }

    public static List<Art> arts(Player player) { return arts(root(player).getInt(ARTS)); }

    /** Expands a bitset in the enum's declaration order. */
    public static List<Art> arts(int mask) {
        List<Art> arts = new ArrayList<>();
        // Iterating values() keeps declaration order: mask 5 (bits 1 and 4) yields
        // STILLWATER_FORMATION then RIPTIDE_SEVERANCE, and bits above the enum's range are
        // ignored.
        for (Art art : Art.values()) if ((mask & art.bit()) != 0) arts.add(art);
        // List.copyOf hands back an unmodifiable list.
        return List.copyOf(arts);
    }

    public static int artMask(Player player) { return root(player).getInt(ARTS); }

    public static int masteredMask(Player player) { return root(player).getInt(MASTERED); }

    /**
     * Counts set bits of the stored mask, so holding all six arts gives mask 63 and a count of 6.
     */
    public static int artCount(Player player) { return Integer.bitCount(artMask(player)); }

    public static int masteredArtCount(Player player) { return Integer.bitCount(masteredMask(player)); }

    public static boolean hasArt(Player player, Art art) {
        return (artMask(player) & art.bit()) != 0;
    }

    public static boolean isMastered(Player player, Art art) {
        return (masteredMask(player) & art.bit()) != 0;
    }

    /** Marks the unique skill as initialized. */
    public static void onUniqueAcquired(ServerPlayer player) {
        CompoundTag data = root(player);
        data.putBoolean(UNIQUE_INITIALIZED, true);
    }

    /** Rebuilds missing unlock flags from the skills the player currently owns. */
    public static void reconcileOwnership(ServerPlayer player, boolean ownsUnique, boolean ownsUltimate) {
        CompoundTag data = root(player);
        // Only fills in missing flags; when a skill is not owned nothing is cleared here.
        if (ownsUnique && !data.getBoolean(UNIQUE_INITIALIZED)) {
            data.putBoolean(UNIQUE_INITIALIZED, true);
        }
        if (ownsUltimate && !data.getBoolean(ULTIMATE_INITIALIZED)) {
            // Unlike onUltimateAcquired, a pending handoff is dropped and the ultimate is still
            // marked initialized in the same step.
            if (data.getBoolean(EVOLUTION_HANDOFF)) data.remove(EVOLUTION_HANDOFF);
            data.putBoolean(ULTIMATE_INITIALIZED, true);
        }
    }

    /** Consumes a pending evolution handoff; otherwise marks the ultimate as initialized. */
    public static void onUltimateAcquired(ServerPlayer player) {
        CompoundTag data = root(player);
        // When a handoff is pending it is consumed and ULTIMATE_INITIALIZED is left untouched, so
        // the flag is set only on an acquisition that no beginEvolution preceded.
        if (data.getBoolean(EVOLUTION_HANDOFF)) data.remove(EVOLUTION_HANDOFF);
        else if (!data.getBoolean(ULTIMATE_INITIALIZED)) data.putBoolean(ULTIMATE_INITIALIZED, true);
    }

    /** Marks an evolution as in progress. */
    public static void beginEvolution(Player player) {
        root(player).putBoolean(EVOLUTION_HANDOFF, true);
    }

    /** Clears a pending evolution handoff. */
    public static void cancelEvolution(Player player) { root(player).remove(EVOLUTION_HANDOFF); }

    /** Returns true only when the art was newly unlocked. */
    public static boolean grant(Player player, Art art) {
        // Returning false for an art already held is what lets completeArtTrial report Deprivation
        // Sword Kingdom as unlocked only once.
        if (hasArt(player, art)) return false;
        CompoundTag data = root(player);
        data.putInt(ARTS, data.getInt(ARTS) | art.bit());
        return true;
    }

    public static boolean revoke(Player player, Art art) {
        CompoundTag data = root(player);
        // Worked case: with arts 63 and mastered 31, revoking RIPTIDE_SEVERANCE (bit 4) clears
        // bits 4 and 32, leaving 27 in both masks and returning true.
        int oldArts = data.getInt(ARTS), oldMastered = data.getInt(MASTERED);
        int arts = oldArts & ~art.bit(), mastered = oldMastered & ~art.bit();
        // Removing any foundation removes the master-only art that depends on them.
        if (art != Art.DEPRIVATION_SWORD_KINGDOM) {
            arts &= ~Art.DEPRIVATION_SWORD_KINGDOM.bit();
            mastered &= ~Art.DEPRIVATION_SWORD_KINGDOM.bit();
        }
        data.putInt(ARTS, arts);
        data.putInt(MASTERED, mastered);
        // Turning the toggle off here means endlessCurrentEnabled reports false once the art is
        // gone.
        if (art == Art.ENDLESS_CURRENT) data.putBoolean(CURRENT_ENABLED, false);
        // Only the masks decide the result; switching the toggle off on its own does not count as
        // a change.
        return oldArts != arts || oldMastered != mastered;
    }

    public static boolean revokeAll(Player player) {
        CompoundTag data = root(player);
        // Computed before anything is cleared; the initialization and evolution flags are not
        // touched.
        boolean changed = data.getInt(ARTS) != 0 || data.getInt(MASTERED) != 0 || data.getBoolean(CURRENT_ENABLED);
        data.putInt(ARTS, 0);
        data.putInt(MASTERED, 0);
        data.putBoolean(CURRENT_ENABLED, false);
        return changed;
    }

    /** Marks an owned foundational art mastered and unlocks Deprivation Sword Kingdom once all are mastered. */
    public static MasteryResult completeArtTrial(ServerPlayer player, Art art) {
        // Deprivation Sword Kingdom has no trial of its own, and an unheld or already mastered art
        // returns NONE without changing either mask.
        if (art == Art.DEPRIVATION_SWORD_KINGDOM || !hasArt(player, art) || isMastered(player, art)) {
            return MasteryResult.NONE;
        }
        CompoundTag data = root(player);
        data.putInt(MASTERED, data.getInt(MASTERED) | art.bit());
        Art unlocked = null;
        // Example: with the first four arts mastered (15), mastering HEAVENFALL_BASIN (16) gives
        // 31, which matches the required mask, so the final art is granted and reported as
        // unlocked.
        if (allFoundationalArtsMastered(player) && grant(player, Art.DEPRIVATION_SWORD_KINGDOM)) {
            unlocked = Art.DEPRIVATION_SWORD_KINGDOM;
        }
        return new MasteryResult(true, unlocked);
    }

    public static boolean deprivationUnlocked(Player player) {
        // Holding the art alone is not enough; all five foundations must still be mastered, which
        // revoke or setMasteredMask can undo.
        return hasArt(player, Art.DEPRIVATION_SWORD_KINGDOM) && allFoundationalArtsMastered(player);
    }

    public static boolean allFoundationalArtsMastered(Player player) {
        // The required mask is rebuilt from the enum on each call, 31 with the current six arts,
        // so any art added besides Deprivation Sword Kingdom joins the requirement.
        int required = 0;
        for (Art art : Art.values()) {
            if (art != Art.DEPRIVATION_SWORD_KINGDOM) required |= art.bit();
        }
        return (masteredMask(player) & required) == required;
    }

    public static boolean endlessCurrentEnabled(Player player) {
        // Looks at live skill ownership through SkillAPI, not the stored ULTIMATE_INITIALIZED
        // flag, to choose which skill id the config check uses.
        boolean ultimate = SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).isPresent();
        ResourceLocation id = ultimate ? MisariaSkills.WATER_GOD_REIDA_REIA.getId()
                : MisariaSkills.WATER_SAINT.getId();
        // Both the stored toggle and the server balance check must pass, so
        // setEndlessCurrentEnabled(true) alone does not make this return true.
        return root(player).getBoolean(CURRENT_ENABLED) && ServerBalanceConfig.mayActivate(id, 4);
    }

    public static void setEndlessCurrentEnabled(Player player, boolean enabled) {
        root(player).putBoolean(CURRENT_ENABLED, enabled);
    }

    /** Removes all Water Saint data. */
    public static void clear(Player player) { player.getPersistentData().remove(ROOT); }

    /** Clamps the mask to the known arts. */
    public static void setArtMask(Player player, int mask) {
        // With six arts the clamp is 63, so a mask of 255 stores 63; the mastered mask is left as
        // it was.
        root(player).putInt(ARTS, mask & ((1 << Art.values().length) - 1));
    }

    public static void setMasteredMask(Player player, int mask) {
        // Mastery bits for arts not currently held are dropped, so set the art mask first: with
        // arts 3, a mask of 7 stores 3.
        int valid = mask & artMask(player) & ((1 << Art.values().length) - 1);
        root(player).putInt(MASTERED, valid);
    }

    public static int schemaVersion(Player player) { return root(player).getInt(SCHEMA); }

    public static boolean uniqueInitialized(Player player) { return root(player).getBoolean(UNIQUE_INITIALIZED); }

    public static boolean ultimateInitialized(Player player) { return root(player).getBoolean(ULTIMATE_INITIALIZED); }

    public static void copyAfterDeath(Player original, Player replacement) {
        // Reads the original's data without root, so nothing is created and a stale-schema
        // compound is copied as is and wiped on the replacement's first access; copy() keeps the
        // two players' tags independent.
        if (original.getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            replacement.getPersistentData().put(ROOT, original.getPersistentData().getCompound(ROOT).copy());
        }
    }

    private WaterStyleData() {}

    public enum Art {
        STILLWATER_FORMATION("stillwater_formation"),
        RIVER_CUTTING_HORIZON("river_cutting_horizon"),
        RIPTIDE_SEVERANCE("riptide_severance"),
        ENDLESS_CURRENT("endless_current"),
        HEAVENFALL_BASIN("heavenfall_basin"),
        DEPRIVATION_SWORD_KINGDOM("deprivation_sword_kingdom");

        private final String id;
        Art(String id) { this.id = id; }
        public String id() { return id; }
        /**
         * Bit values follow ordinal: STILLWATER_FORMATION is 1 and DEPRIVATION_SWORD_KINGDOM is
         * 32.
         */
        public int bit() { return 1 << ordinal(); }
    }

    /** Outcome of a trial: whether an art was mastered and which art, if any, was unlocked. */
    public record MasteryResult(boolean mastered, Art unlocked) {
        /**
         * Shared result for trials that changed nothing; unlocked is null.
         */
        public static final MasteryResult NONE = new MasteryResult(false, null);
    }
}
