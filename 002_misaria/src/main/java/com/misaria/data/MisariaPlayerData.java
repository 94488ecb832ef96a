/*
 * Stores one player's evolution progress, allies and Soul Harvest allocations in a misaria
 * compound inside the player's persistent data; get creates that compound on first access.
 * Counters are ints or doubles clamped at zero, evolution notices are booleans under an
 * evolution_notice_ prefix, and allies sit in a nested compound that maps UUID strings to names.
 * For server players the Soul Harvest kill ledger is handed to SoulHarvestLedger. copyAfterDeath
 * carries the compound and several sibling persistent keys over to the respawned player, and the
 * Soul Harvest getters migrate an older combined value into two separate allocations before
 * reading.
 */
package com.misaria.data;

import com.misaria.config.MisariaConfig;

import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

/** Persistent per-player progress, allies and Soul Harvest allocations. */
public final class MisariaPlayerData {
    private static final String ROOT_KEY = "misaria";
    private static final String DRAGON_KING_KILLS = "dragon_king_kills";
    private static final String MANIPULATION_TAMES = "manipulation_tames";
    private static final String MASTERED_SPELLS = "mastered_spells";
    private static final String DRAGON_KING_SOUL_HARVEST = "dragon_king_soul_harvest";
    private static final String SOUL_HARVEST_HEALTH = "soul_harvest_health";
    private static final String SOUL_HARVEST_SOUL_HEALTH = "soul_harvest_soul_health";
    private static final String ORIGINATOR_VILLAGER_KILLS = "originator_villager_kills";
    /**
     * Prefixed to a path name to form one boolean key per evolution notice.
     */
    private static final String EVOLUTION_NOTICE_PREFIX = "evolution_notice_";
    private static final String ALLIES = "allies";
    private static final String ALLY_ALL_DAMAGE = "ally_all_damage";

    /**
     * Public keys for the generic progress, addProgress and progressAmount counters;
     * resetEvolutionProgress zeroes the int ones and PHYSICAL_DAMAGE_SURVIVED separately as a
     * double.
     */
    public static final String TRICKSTER_VICTORIES = "trickster_victories";
    public static final String DRAGON_BOSSES = "dragon_bosses";
    public static final String MANIPULATOR_POWERFUL_TARGETS = "manipulator_powerful_targets";
    public static final String NORTH_BOSSES = "north_bosses";
    public static final String FENCER_SWORD_KILLS = "fencer_sword_kills";
    public static final String FENCER_SWORD_BOSSES = "fencer_sword_bosses";
    public static final String UNDEAD_UNDETECTED_KILLS = "undead_undetected_kills";
    public static final String DEATH_BOSSES = "death_bosses";
    public static final String FIGHTING_BOSSES = "fighting_bosses";
    public static final String ORIGINATOR_COPIED = "originator_copied";
    public static final String ORIGINATOR_BOSSES = "originator_bosses";
    public static final String DEMONIC_DISASSEMBLED = "demonic_disassembled";
    public static final String DEMONIC_BOSSES = "demonic_bosses";
    public static final String DEMONIC_HOSTILE_KILLS = "demonic_hostile_kills";
    public static final String CREATED_TECHNIQUES = "created_techniques";
    public static final String CREATED_MAGIC = "created_magic";
    public static final String MAGIC_GOD_BOSSES = "magic_god_bosses";
    public static final String PHYSICAL_DAMAGE_SURVIVED = "physical_damage_survived";

    /**
     * Read from config on each call, so a changed limit applies to the next addAlly without
     * touching allies already stored.
     */
    public static int maxAllies() {
        return MisariaConfig.VALUES.maxPersonalAllies.get();
    }
    /**
     * Holds a compound of UUID strings that addPowerfulSubjugatedTarget has already counted.
     */
    private static final String POWERFUL_SUBJUGATED_TARGETS = "powerful_subjugated_targets";

    /**
     * Creates the misaria compound on first access, or replaces a non-compound value, so every
     * getter and setter works on the stored tag rather than on a detached one.
     */
    public static CompoundTag get(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            persistent.put(ROOT_KEY, new CompoundTag());
        }
        return persistent.getCompound(ROOT_KEY);
    }

    /**
     * The tags are copied rather than shared, so later changes to the dead player's data do not
     * reach the respawned player.
     */
    public static void copyAfterDeath(Player original, Player respawned) {
        if (original.getPersistentData().contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            respawned.getPersistentData().put(ROOT_KEY, original.getPersistentData().getCompound(ROOT_KEY).copy());
        }
        // Keys owned elsewhere, such as AdaptationData's root, are copied too; an absent key is
        // skipped and leaves the respawned player's value untouched.
        for (String key : java.util.List.of("adaptive_evolution", "void_storage", "quagmire_laplace_applied", "originator_laplace_applied")) {
            Tag value = original.getPersistentData().get(key);
            if (value != null) respawned.getPersistentData().put(key, value.copy());
        }
    }

    public static int masteredSpells(Player player) {
        if (player instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            int nativeCount = (int) skills.getLearnedSkills().stream()
                .filter(instance -> instance.getSkill() instanceof Magic)
                .filter(instance -> instance.isMastered(player))
                .count();
            // The larger of the natively mastered Magic count and the stored count wins, so
            // setMasteredSpells can raise the figure but never push it below what skill storage
            // reports. A player without storage uses the stored count alone.
            return Math.max(nativeCount, get(player).getInt(MASTERED_SPELLS));
        }
        return get(player).getInt(MASTERED_SPELLS);
    }

    public static int dragonKingKills(Player player) {
        return get(player).getInt(DRAGON_KING_KILLS);
    }

    public static int manipulationTames(Player player) {
        return get(player).getInt(MANIPULATION_TAMES);
    }

    public static int originatorVillagerKills(Player player) {
        return get(player).getInt(ORIGINATOR_VILLAGER_KILLS);
    }

    /**
     * Counts mastered learned skills whose skill is a Skill, and returns 0 without a
     * StorageHolder; the (Object) cast widens the static type so that the instanceof test
     * compiles.
     */
    public static int masteredSkills(Player player) {
        if (player instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            return (int) skills.getLearnedSkills().stream()
                .filter(instance -> (Object) instance.getSkill() instanceof Skill)
                .filter(instance -> instance.isMastered(player))
                .count();
        }
        return 0;
    }

    /**
     * Drops Magic first, then keeps Skill or Battlewill instances that are mastered; a player
     * without storage counts 0.
     */
    public static int masteredNonMagicSkills(Player player) {
        if (player instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            return (int) skills.getLearnedSkills().stream()
                .filter(instance -> !(instance.getSkill() instanceof Magic))
                .filter(instance -> (Object) instance.getSkill() instanceof Skill || (Object) instance.getSkill() instanceof Battlewill)
                .filter(instance -> instance.isMastered(player))
                .count();
        }
        return 0;
    }

    public static void addDragonKingKill(Player player) {
        CompoundTag data = get(player);
        data.putInt(DRAGON_KING_KILLS, data.getInt(DRAGON_KING_KILLS) + 1);
    }

    public static void addManipulationTame(Player player) {
        CompoundTag data = get(player);
        data.putInt(MANIPULATION_TAMES, data.getInt(MANIPULATION_TAMES) + 1);
    }

    public static void addOriginatorVillagerKill(Player player) {
        CompoundTag data = get(player);
        data.putInt(ORIGINATOR_VILLAGER_KILLS, data.getInt(ORIGINATOR_VILLAGER_KILLS) + 1);
    }

    /**
     * Negative values are stored as 0, as in the other setters below.
     */
    public static void setMasteredSpells(Player player, int value) {
        get(player).putInt(MASTERED_SPELLS, Math.max(0, value));
    }

    public static void setDragonKingKills(Player player, int value) {
        get(player).putInt(DRAGON_KING_KILLS, Math.max(0, value));
    }

    public static void setManipulationTames(Player player, int value) {
        get(player).putInt(MANIPULATION_TAMES, Math.max(0, value));
    }

    public static void setOriginatorVillagerKills(Player player, int value) {
        get(player).putInt(ORIGINATOR_VILLAGER_KILLS, Math.max(0, value));
    }

    public static boolean wasEvolutionNotified(Player player, String uniqueName) {
        return get(player).getBoolean(EVOLUTION_NOTICE_PREFIX + uniqueName);
    }

    public static void setEvolutionNotified(Player player, String uniqueName, boolean notified) {
        get(player).putBoolean(EVOLUTION_NOTICE_PREFIX + uniqueName, notified);
    }

    /**
     * Zeroes every counter and notice flag listed here, plus the physical damage double, then
     * clears Soul Harvest: the full ledger for a server player, only the allocated stats
     * otherwise. Allies, the ally-damage flag and the set of already counted powerful targets are
     * kept.
     */
    public static void resetEvolutionProgress(Player player) {
        CompoundTag data = get(player);
        data.putInt(MASTERED_SPELLS, 0);
        data.putInt(DRAGON_KING_KILLS, 0);
        data.putInt(MANIPULATION_TAMES, 0);
        data.putInt(ORIGINATOR_VILLAGER_KILLS, 0);
        for (String key : java.util.List.of(
            TRICKSTER_VICTORIES, DRAGON_BOSSES, MANIPULATOR_POWERFUL_TARGETS, NORTH_BOSSES,
            FENCER_SWORD_KILLS, FENCER_SWORD_BOSSES, UNDEAD_UNDETECTED_KILLS, DEATH_BOSSES,
            FIGHTING_BOSSES, ORIGINATOR_COPIED, ORIGINATOR_BOSSES, DEMONIC_DISASSEMBLED,
            DEMONIC_BOSSES, DEMONIC_HOSTILE_KILLS, CREATED_TECHNIQUES, CREATED_MAGIC,
            MAGIC_GOD_BOSSES
        )) data.putInt(key, 0);
        data.putDouble(PHYSICAL_DAMAGE_SURVIVED, 0);
        // Notice flags are reset only for these path names; notices stored under any other name
        // stay set.
        for (String path : java.util.List.of(
            "quagmire", "dragon_king", "manipulator", "trickster", "fencer", "undead",
            "golden_shell", "originator", "demonic_soul", "laplace"
        )) data.putBoolean(EVOLUTION_NOTICE_PREFIX + path, false);
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            com.misaria.util.SoulHarvestLedger.clear(serverPlayer);
        } else {
            clearSoulHarvest(player);
        }
    }

    /**
     * Allies are keyed by UUID string, so the lookup ignores the stored name.
     */
    public static boolean hasAlly(Player owner, java.util.UUID target) {
        return allies(owner).contains(target.toString());
    }
    public static boolean hasAlly(Player owner, net.minecraft.world.entity.Entity target) {
        return hasAlly(owner, target.getUUID());
    }
    /**
     * Refuses self-allying, duplicates and going past maxAllies; with a limit of 3 and three
     * stored allies the call returns false and stores nothing.
     */
    public static boolean addAlly(Player owner, Player target) {
        if (owner.getUUID().equals(target.getUUID())) return false;
        if (hasAlly(owner, target.getUUID())) return false;
        if (allies(owner).size() >= maxAllies()) return false;
        // The key is the UUID and the value is the current profile name, which allyNames and
        // removal by name use.
        allies(owner).putString(target.getUUID().toString(), target.getGameProfile().getName());
        return true;
    }

    public static boolean removeAlly(Player owner, java.util.UUID target) {
        CompoundTag allies = allies(owner);
        String key = target.toString();
        if (!allies.contains(key)) return false;
        allies.remove(key);
        return true;
    }

    /**
     * Matches the stored name ignoring case and removes the first key found in the compound's key
     * order; when two allies share a stored name, only one is removed.
     */
    public static boolean removeAlly(Player owner, String name) {
        CompoundTag allies = allies(owner);
        String key = allies.getAllKeys().stream()
            .filter(candidate -> allies.getString(candidate).equalsIgnoreCase(name))
            .findFirst().orElse(null);
        if (key == null) return false;
        allies.remove(key);
        return true;
    }

    /**
     * Returns how many allies were stored before the whole compound is dropped; allies() recreates
     * it empty on its next use.
     */
    public static int clearAllies(Player owner) {
        int removed = allies(owner).size();
        get(owner).remove(ALLIES);
        return removed;
    }

    public static int progress(Player player, String key) { return get(player).getInt(key); }

    public static void addProgress(Player player, String key) { addProgress(player, key, 1); }

    public static boolean addPowerfulSubjugatedTarget(Player player, java.util.UUID target) {
        // getCompound returns a detached empty tag when the key is absent, so the set is put back
        // below to persist its first entry.
        CompoundTag seen = get(player).getCompound(POWERFUL_SUBJUGATED_TARGETS);
        String id = target.toString();
        // Each target UUID is counted once; a repeat returns false without touching progress.
        if (seen.contains(id)) return false;
        seen.putBoolean(id, true);
        get(player).put(POWERFUL_SUBJUGATED_TARGETS, seen);
        addProgress(player, MANIPULATOR_POWERFUL_TARGETS);
        return true;
    }

    public static void addProgress(Player player, String key, int amount) {
        CompoundTag data = get(player);
        // The sum is clamped at 0, so a negative amount can lower a counter but not below zero; 2
        // plus -5 stores 0.
        data.putInt(key, Math.max(0, data.getInt(key) + amount));
    }

    public static double progressAmount(Player player, String key) {
        return get(player).getDouble(key);
    }

    public static void addProgressAmount(Player player, String key, double amount) {
        CompoundTag data = get(player);
        data.putDouble(key, Math.max(0, data.getDouble(key) + amount));
    }
    /**
     * Returns the stored names, not the UUIDs, sorted case-insensitively.
     */
    public static java.util.List<String> allyNames(Player owner) {
        CompoundTag allies = allies(owner);
        return allies.getAllKeys().stream()
            .map(allies::getString)
            .sorted(java.util.Comparator.comparing(String::toLowerCase))
            .toList();
    }
    public static boolean protectsAllDamage(Player owner) {
        return get(owner).getBoolean(ALLY_ALL_DAMAGE);
    }

    public static void setProtectsAllDamage(Player owner, boolean enabled) {
        get(owner).putBoolean(ALLY_ALL_DAMAGE, enabled);
    }

    private static CompoundTag allies(Player owner) {
        CompoundTag data = get(owner);
        if (!data.contains(ALLIES, 10)) data.put(ALLIES, new CompoundTag());
        return data.getCompound(ALLIES);
    }
    /**
     * Records one kill in the Soul Harvest ledger and returns whether it counted.
     * Only server players are recorded.
     */
    public static boolean addSoulHarvest(Player player) {
        // Short-circuits, so a player that is not a server player returns false without calling
        // the ledger.
        return player instanceof net.minecraft.server.level.ServerPlayer serverPlayer
            && com.misaria.util.SoulHarvestLedger.recordKill(serverPlayer);
    }
    /** The separately stored body-health and soul-health allocations. */
    public static double soulHarvestHealth(Player player) {
        // Migrates first so that a legacy combined value is visible through both getters.
        migrateSoulHarvest(player);
        return get(player).getDouble(SOUL_HARVEST_HEALTH);
    }
    public static double soulHarvestSoulHealth(Player player) {
        migrateSoulHarvest(player);
        return get(player).getDouble(SOUL_HARVEST_SOUL_HEALTH);
    }
    /** Assigns allocated Soul Harvest points while retaining the lifetime ledger. */
    public static void setSoulHarvest(Player player, double health, double soulHealth) {
        CompoundTag data = get(player);
        data.putDouble(SOUL_HARVEST_HEALTH, Math.max(0.0D, health));
        data.putDouble(SOUL_HARVEST_SOUL_HEALTH, Math.max(0.0D, soulHealth));
        // The legacy combined value is dropped once explicit allocations are written, so it is not
        // migrated again later.
        data.remove(DRAGON_KING_SOUL_HARVEST);
    }
    /** Clears only the allocated stats, including the legacy combined value. */
    public static void clearSoulHarvest(Player player) {
        CompoundTag data = get(player);
        data.remove(DRAGON_KING_SOUL_HARVEST);
        data.remove(SOUL_HARVEST_HEALTH);
        data.remove(SOUL_HARVEST_SOUL_HEALTH);
    }

    /** Copies the legacy combined value into both allocations that are not yet set. */
    private static void migrateSoulHarvest(Player player) {
        CompoundTag data = get(player);
        // The legacy value is copied, clamped at 0, only into allocations that are not already
        // set, and is then removed; a legacy 6 with health already at 3 leaves health at 3 and
        // sets soul health to 6.
        if (!data.contains(DRAGON_KING_SOUL_HARVEST)) return;
        double legacy = Math.max(0.0D, data.getDouble(DRAGON_KING_SOUL_HARVEST));
        if (!data.contains(SOUL_HARVEST_HEALTH)) data.putDouble(SOUL_HARVEST_HEALTH, legacy);
        if (!data.contains(SOUL_HARVEST_SOUL_HEALTH)) data.putDouble(SOUL_HARVEST_SOUL_HEALTH, legacy);
        data.remove(DRAGON_KING_SOUL_HARVEST);
    }

    private MisariaPlayerData() {}
}
