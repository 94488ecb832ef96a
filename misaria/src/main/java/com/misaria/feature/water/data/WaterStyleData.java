/*
 * Stores per-player Water style progress in a compound under the player's persistent data: learned
 * and mastered art bitmasks, initialization and evolution-handoff flags, the Endless Current
 * toggle and a capped count of airborne Riptide Severance uses. Most accessors reach the compound
 * through root, which creates it and wipes any with an older schema number, so reads can write;
 * progressSnapshot, clear and copyAfterDeath use the raw tag instead. Art bits follow enum
 * ordinals, mastering the five other arts grants Deprivation Sword Kingdom, and revoking a
 * foundation takes that art back while revoking the riptide art also drops its counter.
 */
package com.misaria.feature.water.data;

import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class WaterStyleData {
    /**
     * Key of the compound in the player's persistent data; clear removes it and copyAfterDeath
     * copies it whole.
     */
    private static final String ROOT = "misaria_water_style";
    private static final String SCHEMA = "schema_version";
    /**
     * Compared in migrate, so raising this number wipes every player's stored progress on their
     * next access.
     */
    private static final int SCHEMA_VERSION = 8;
    private static final String ARTS = "arts";
    private static final String MASTERED = "mastered_arts";
    private static final String EVOLUTION_HANDOFF = "evolution_handoff";
    private static final String ULTIMATE_INITIALIZED = "ultimate_initialized";
    private static final String CURRENT_ENABLED = "endless_current_enabled";
    private static final String UNIQUE_INITIALIZED = "unique_initialized";
    /**
     * Single-bit counter categories combining to REQUIRED_COUNTER_TYPES = 7; WaterTrialRules reads
     * them, and they are separate from Art bits.
     */
    public static final int COUNTER_MELEE = 1;
    public static final int COUNTER_PROJECTILE = 2;
    public static final int COUNTER_MAGIC = 4;
    public static final int REQUIRED_COUNTER_TYPES = COUNTER_MELEE | COUNTER_PROJECTILE | COUNTER_MAGIC;

    /**
     * Returns the live compound, so writes by callers go straight into saved data; migrate runs on
     * every call.
     */
    public static CompoundTag root(Player player) {
        var persisted = player.getPersistentData();
        if (!persisted.contains(ROOT, Tag.TAG_COMPOUND)) persisted.put(ROOT, new CompoundTag());
        var root = persisted.getCompound(ROOT);
        migrate(root);
        return root;
    }

    /** Data from an older schema is discarded entirely. */
    static void migrate(CompoundTag root) {
        // A missing key reads as 0, so a new compound takes this branch too and only gets version
        // 8 stamped.
        if (root.getInt(SCHEMA) < SCHEMA_VERSION) {
            // Keys are copied before removal because deleting while iterating the live key set
            // would risk a ConcurrentModificationException.
            for (var key : new java.util.ArrayList<>(root.getAllKeys())) root.remove(key);
            root.putInt(SCHEMA, SCHEMA_VERSION);
        }
    }
    public static List<Art> arts(Player player) { return arts(root(player).getInt(ARTS)); }
    public static List<Art> arts(int mask) {
        List<Art> result = new ArrayList<>();
        // Declaration order is kept: mask 5 yields STILLWATER_FORMATION then RIPTIDE_SEVERANCE,
        // and bits beyond the enum are ignored.
        for (var art : Art.values()) if ((mask & art.bit()) != 0) result.add(art);
        return List.copyOf(result);
    }

    public static int artMask(Player player) { return root(player).getInt(ARTS); }
    public static int masteredMask(Player player) { return root(player).getInt(MASTERED); }
    public static ProgressSnapshot progressSnapshot(Player player) {
        // Reads through getCompound rather than root, so nothing is created or migrated; a missing
        // compound comes back empty and both masks read 0.
        var root = player.getPersistentData().getCompound(ROOT);
        return new ProgressSnapshot(root.getInt(ARTS), root.getInt(MASTERED));
    }
    public record ProgressSnapshot(int learnedMask, int masteredMask) {
        public boolean mastered(Art art) { return (masteredMask & art.bit()) != 0; }
        /**
         * A mastered art counts as learned even if its learned bit is clear: learnedMask 0 with
         * masteredMask 4 makes RIPTIDE_SEVERANCE learned.
         */
        public boolean learned(Art art) { return mastered(art) || (learnedMask & art.bit()) != 0; }
    }

    public static int riptideAirborneUses(Player player) {
        // The counter key is a literal that revoke, revokeAll and setArtMask repeat; stored values
        // outside 0 to 2 are clamped on read.
        return Math.clamp(root(player).getInt("riptide_airborne_uses"), 0, 2);
    }

    public static boolean recordRiptideAirborneUse(ServerPlayer player) {
        // Counts only while the art is held and not yet mastered; otherwise nothing is written and
        // false is returned.
        if (!hasArt(player, Art.RIPTIDE_SEVERANCE) || isMastered(player, Art.RIPTIDE_SEVERANCE)) return false;
        // Example: 0 becomes 1 and returns false, 1 becomes 2 and returns true, and later calls
        // stay at 2 and keep returning true until the art is mastered.
        int uses = Math.min(2, riptideAirborneUses(player) + 1);
        root(player).putInt("riptide_airborne_uses", uses);
        return WaterTrialRules.riptideMastered(uses);
    }
    public static int artCount(Player player) { return Integer.bitCount(artMask(player)); }
    public static int masteredArtCount(Player player) { return Integer.bitCount(masteredMask(player)); }
    public static boolean hasArt(Player player, Art art) { return (artMask(player) & art.bit()) != 0; }
    public static boolean isMastered(Player player, Art art) { return (masteredMask(player) & art.bit()) != 0; }
    public static void onUniqueAcquired(ServerPlayer player) {
        var root = root(player);
        root.putBoolean(UNIQUE_INITIALIZED, true);
    }

    public static void reconcileOwnership(ServerPlayer player, boolean hasUnique, boolean hasUltimate) {
        var root = root(player);
        // Only fills in missing flags; a skill that is not owned clears nothing here.
        if (hasUnique && !root.getBoolean(UNIQUE_INITIALIZED)) root.putBoolean(UNIQUE_INITIALIZED, true);
        if (hasUltimate && !root.getBoolean(ULTIMATE_INITIALIZED)) {
            // Unlike onUltimateAcquired, a pending handoff is dropped and the ultimate is still
            // marked initialized.
            if (root.getBoolean(EVOLUTION_HANDOFF)) root.remove(EVOLUTION_HANDOFF);
            root.putBoolean(ULTIMATE_INITIALIZED, true);
        }
    }

    public static void onUltimateAcquired(ServerPlayer player) {
        var root = root(player);
        // A pending handoff is consumed and the initialized flag left untouched, so that flag is
        // set only on an acquisition with no preceding beginEvolution.
        if (root.getBoolean(EVOLUTION_HANDOFF)) root.remove(EVOLUTION_HANDOFF);
        else if (!root.getBoolean(ULTIMATE_INITIALIZED)) {
            root.putBoolean(ULTIMATE_INITIALIZED, true);
        }
    }

    public static void beginEvolution(Player player) { root(player).putBoolean(EVOLUTION_HANDOFF, true); }
    public static void cancelEvolution(Player player) { root(player).remove(EVOLUTION_HANDOFF); }

    public static boolean grant(Player player, Art art) {
        // The false return for an art already held keeps completeArtTrial from reporting
        // Deprivation Sword Kingdom as unlocked twice.
        if (hasArt(player, art)) return false;
        var root = root(player);
        root.putInt(ARTS, root.getInt(ARTS) | art.bit());
        return true;
    }

    public static boolean revoke(Player player, Art art) {
        var root = root(player);
        int oldArts = root.getInt(ARTS), oldMastered = root.getInt(MASTERED);
        // Worked case: revoking DEPRIVATION_SWORD_KINGDOM with arts 63 and mastered 31 leaves arts
        // 31 and mastered 31 and returns true.
        int arts = oldArts & ~art.bit(), mastered = oldMastered & ~art.bit();
        if (art != Art.DEPRIVATION_SWORD_KINGDOM) {
            arts &= ~Art.DEPRIVATION_SWORD_KINGDOM.bit();
            mastered &= ~Art.DEPRIVATION_SWORD_KINGDOM.bit();
        }
        root.putInt(ARTS, arts);
        root.putInt(MASTERED, mastered);
        // Dropping the counter means a later regrant of the art starts its airborne count from 0.
        if (art == Art.RIPTIDE_SEVERANCE) root.remove("riptide_airborne_uses");
        // Switching the toggle off makes endlessCurrentEnabled report false once the art is gone;
        // neither removal affects the return value.
        if (art == Art.ENDLESS_CURRENT) root.putBoolean(CURRENT_ENABLED, false);
        return oldArts != arts || oldMastered != mastered;
    }
    /** Clears all learned and mastered arts; returns whether anything changed. */
    public static boolean revokeAll(Player player) {
        var root = root(player);
        // Computed before clearing, and the riptide counter plays no part in it; initialization
        // and evolution flags are kept.
        boolean changed = root.getInt(ARTS) != 0 || root.getInt(MASTERED) != 0 || root.getBoolean(CURRENT_ENABLED);
        root.putInt(ARTS, 0);
        root.remove("riptide_airborne_uses");
        root.putInt(MASTERED, 0);
        root.putBoolean(CURRENT_ENABLED, false);
        return changed;
    }
    public static MasteryResult completeArtTrial(ServerPlayer player, Art art) {
        // Deprivation Sword Kingdom has no trial, and an unheld or already mastered art returns
        // NONE with both masks unchanged.
        if (art == Art.DEPRIVATION_SWORD_KINGDOM || !hasArt(player, art) || isMastered(player, art)) return MasteryResult.NONE;
        var root = root(player);
        root.putInt(MASTERED, root.getInt(MASTERED) | art.bit());
        Art unlocked = null;
        // Example: masks 15 plus HEAVENFALL_BASIN (16) give 31, matching the required mask, so the
        // final art is granted and reported.
        if (allFoundationalArtsMastered(player) && grant(player, Art.DEPRIVATION_SWORD_KINGDOM)) unlocked = Art.DEPRIVATION_SWORD_KINGDOM;
        return new MasteryResult(true, unlocked);
    }
    public static boolean deprivationUnlocked(Player player) {
        // Requires both the held bit and all five foundations mastered, which revoke or
        // setMasteredMask can undo.
        return hasArt(player, Art.DEPRIVATION_SWORD_KINGDOM) && allFoundationalArtsMastered(player);
    }
    public static boolean allFoundationalArtsMastered(Player player) {
        int required = 0;
        // Rebuilt from the enum each call: 31 with six arts, and any new art other than
        // Deprivation Sword Kingdom joins it.
        for (var art : Art.values()) if (art != Art.DEPRIVATION_SWORD_KINGDOM) required |= art.bit();
        return (masteredMask(player) & required) == required;
    }
    /** The server config is checked against the ultimate skill if owned, otherwise the unique one. */
    public static boolean endlessCurrentEnabled(Player player) {
        // Uses live skill ownership via SkillAPI, not the stored ULTIMATE_INITIALIZED flag.
        var ultimate = SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).isPresent();
        var skill = ultimate ? MisariaSkills.WATER_GOD_REIDA_REIA.getId() : MisariaSkills.WATER_SAINT.getId();
        // The toggle and the server balance check must both pass, so
        // setEndlessCurrentEnabled(true) alone does not make this true.
        return root(player).getBoolean(CURRENT_ENABLED) && ServerBalanceConfig.mayActivate(skill, 4);
    }
    public static void setEndlessCurrentEnabled(Player player, boolean enabled) {
        root(player).putBoolean(CURRENT_ENABLED, enabled);
    }

    public static void clear(Player player) { player.getPersistentData().remove(ROOT); }
    public static void setArtMask(Player player, int mask) {
        // The clamp is 63 with six arts, so 255 stores 63; the mastered mask is not touched.
        root(player).putInt(ARTS, mask & ((1 << Art.values().length) - 1));
        // The counter is dropped whenever the new mask lacks the riptide bit, even if it was never
        // held.
        if ((mask & Art.RIPTIDE_SEVERANCE.bit()) == 0) root(player).remove("riptide_airborne_uses");
    }
    public static void setMasteredMask(Player player, int mask) {
        // Mastery bits for unheld arts are dropped, so call setArtMask first: with arts 3, a mask
        // of 7 stores 3.
        int valid = mask & artMask(player) & ((1 << Art.values().length) - 1);
        root(player).putInt(MASTERED, valid);
    }
    public static int schemaVersion(Player player) { return root(player).getInt(SCHEMA); }
    public static boolean uniqueInitialized(Player player) { return root(player).getBoolean(UNIQUE_INITIALIZED); }
    public static boolean ultimateInitialized(Player player) { return root(player).getBoolean(ULTIMATE_INITIALIZED); }

    public static void copyAfterDeath(Player original, Player replacement) {
        // Reads without root, so nothing is created and stale data is copied as is, then wiped on
        // the replacement's first access; copy() keeps the tags independent.
        if (original.getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            replacement.getPersistentData().put(ROOT, original.getPersistentData().getCompound(ROOT).copy());
        }
    }

    private WaterStyleData() {}
    public record MasteryResult(boolean mastered, Art unlocked) {
        /**
         * Shared result for trials that changed nothing; unlocked is null.
         */
        public static final MasteryResult NONE = new MasteryResult(false, null);
    }
    public enum Art {
        STILLWATER_FORMATION("stillwater_formation"), RIVER_CUTTING_HORIZON("river_cutting_horizon"),
        RIPTIDE_SEVERANCE("riptide_severance"), ENDLESS_CURRENT("endless_current"),
        HEAVENFALL_BASIN("heavenfall_basin"),
        DEPRIVATION_SWORD_KINGDOM("deprivation_sword_kingdom");
        private final String id;
        /**
         * Bit is 1 << ordinal: STILLWATER_FORMATION is 1 and DEPRIVATION_SWORD_KINGDOM is 32.
         */
        Art(String id){ this.id=id; } public String id(){ return id; } public int bit(){ return 1 << ordinal(); }
    }
}
