/*
 * Stores per-player progression counters, the ally list, evolution-notice flags and soul-harvest
 * totals as NBT in the player's persistent data. Every accessor goes through get, which creates
 * the nested compound on first use, so reads and writes share one live tag. Mastered-skill counts
 * come from ManasCore skill storage when the player is a StorageHolder. copyAfterDeath carries the
 * compound and several sibling root keys to a replacement player. resetEvolutionProgress zeroes
 * counters and notice flags, and hands soul-harvest clearing to SoulHarvestLedger for server
 * players.
 */
package com.misaria.shared.persistence;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.soul.SoulHarvestLedger;

import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * All counters live under the "misaria" compound of the player's persistent data. Missing int
 * and double keys read as 0.
 */
public final class MisariaPlayerData {
    private static final String ROOT_KEY = "misaria";
    public static final String DRAGON_KING_KILLS = "dragon_king_kills";
    public static final String MANIPULATION_TAMES = "manipulation_tames";
    public static final String MASTERED_SPELLS = "mastered_spells";
    /**
     * Legacy single value; migrateSoulHarvest copies it into the two health keys and then deletes
     * it.
     */
    private static final String DRAGON_KING_SOUL_HARVEST = "dragon_king_soul_harvest";
    private static final String SOUL_HARVEST_HEALTH = "soul_harvest_health";
    private static final String SOUL_HARVEST_SOUL_HEALTH = "soul_harvest_soul_health";
    public static final String ORIGINATOR_VILLAGER_KILLS = "originator_villager_kills";
    /**
     * Joined with an evolution name to form one boolean key per evolution.
     */
    private static final String EVOLUTION_NOTICE_PREFIX = "evolution_notice_";
    /**
     * Compound whose keys are ally UUID strings and whose values are their profile names.
     */
    private static final String ALLIES = "allies";
    private static final String ALLY_ALL_DAMAGE = "ally_all_damage";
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
     * Compound of target UUID strings already counted, so each target adds to progress at most
     * once.
     */
    private static final String POWERFUL_SUBJUGATED_TARGETS = "powerful_subjugated_targets";

    /**
     * Read from config on each call, so a changed limit applies to the next addAlly.
     */
    public static int maxAllies() {
        return MisariaConfig.VALUES.maxPersonalAllies.get();
    }

    private MisariaPlayerData() {
    }

    /**
     * getCompound hands back a detached empty tag when the key is absent, so the compound is
     * stored first. That way callers receive the stored instance and their writes persist.
     */
    public static CompoundTag get(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            root.put(ROOT_KEY, new CompoundTag());
        }
        return root.getCompound(ROOT_KEY);
    }

    /**
     * Each tag is copied so the old and new player never share mutable NBT. The listed keys live
     * beside the misaria compound at the root, so they are carried over one by one; absent keys
     * are skipped.
     */
    public static void copyAfterDeath(Player original, Player replacement) {
        if (original.getPersistentData().contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            replacement.getPersistentData().put(ROOT_KEY, original.getPersistentData().getCompound(ROOT_KEY).copy());
        }
        for (String key : List.of(
                "adaptive_evolution",
                "void_storage",
                "quagmire_laplace_applied",
                "originator_laplace_applied",
                "misaria_konosuba_v1")) {
            Tag tag = original.getPersistentData().get(key);
            if (tag != null) {
                replacement.getPersistentData().put(key, tag.copy());
            }
        }
    }

    public static int masteredSpells(Player player) {
        if (player instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            int native_ = (int) skills.getLearnedSkills().stream()
                    .filter(skill -> skill.getSkill() instanceof Magic)
                    .filter(skill -> skill.isMastered(player))
                    .count();
            // The larger of the learned mastered Magic count and the stored counter wins. Native 3
            // against stored 5 gives 5, so a stored value can raise the count but never lower it.
            return Math.max(native_, get(player).getInt(MASTERED_SPELLS));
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
     * Counts only mastered entries whose ability is a Skill; non-StorageHolder players get 0.
     */
    public static int masteredSkills(Player player) {
        if (player instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            return (int) skills.getLearnedSkills().stream()
                    .filter(skill -> skill.getSkill() instanceof Skill)
                    .filter(skill -> skill.isMastered(player))
                    .count();
        }
        return 0;
    }

    /**
     * Magic is excluded first, then Skill or Battlewill entries are kept, and only mastered ones
     * are counted.
     */
    public static int masteredNonMagicSkills(Player player) {
        if (player instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            return (int) skills.getLearnedSkills().stream()
                    .filter(skill -> !(skill.getSkill() instanceof Magic))
                    .filter(skill -> skill.getSkill() instanceof Skill || (Object) skill.getSkill() instanceof Battlewill)
                    .filter(skill -> skill.isMastered(player))
                    .count();
        }
        return 0;
    }

    /**
     * Read-modify-write on the shared compound; a missing key starts the count at 1.
     */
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
     * Negative inputs are stored as 0.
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

    public static boolean wasEvolutionNotified(Player player, String evolutionName) {
        return get(player).getBoolean(EVOLUTION_NOTICE_PREFIX + evolutionName);
    }

    public static void setEvolutionNotified(Player player, String evolutionName, boolean notified) {
        get(player).putBoolean(EVOLUTION_NOTICE_PREFIX + evolutionName, notified);
    }

    /**
     * Zeroes the fixed counters and the physical-damage total. Notice flags are cleared only for
     * the ten listed paths; flags for other evolution names keep their value.
     */
    public static void resetEvolutionProgress(Player player) {
        CompoundTag data = get(player);
        data.putInt(MASTERED_SPELLS, 0);
        data.putInt(DRAGON_KING_KILLS, 0);
        data.putInt(MANIPULATION_TAMES, 0);
        data.putInt(ORIGINATOR_VILLAGER_KILLS, 0);
        for (String key : List.of(
                TRICKSTER_VICTORIES, DRAGON_BOSSES, MANIPULATOR_POWERFUL_TARGETS, NORTH_BOSSES,
                FENCER_SWORD_KILLS, FENCER_SWORD_BOSSES, UNDEAD_UNDETECTED_KILLS, DEATH_BOSSES,
                FIGHTING_BOSSES, ORIGINATOR_COPIED, ORIGINATOR_BOSSES,
                DEMONIC_DISASSEMBLED, DEMONIC_BOSSES, DEMONIC_HOSTILE_KILLS,
                CREATED_TECHNIQUES, CREATED_MAGIC, MAGIC_GOD_BOSSES)) {
            data.putInt(key, 0);
        }
        data.putDouble(PHYSICAL_DAMAGE_SURVIVED, 0D);
        for (String path : List.of("quagmire", "dragon_king", "manipulator", "trickster", "fencer",
                "undead", "golden_shell", "originator", "demonic_soul", "laplace")) {
            data.putBoolean(EVOLUTION_NOTICE_PREFIX + path, false);
        }
        // Server players go through SoulHarvestLedger; other players have the soul-harvest keys
        // removed directly.
        if (player instanceof ServerPlayer serverPlayer) {
            SoulHarvestLedger.clear(serverPlayer);
        } else {
            clearSoulHarvest(player);
        }
    }

    /**
     * Membership is a key lookup on the UUID string; calling this creates the allies compound if
     * it is missing.
     */
    public static boolean hasAlly(Player owner, UUID uuid) {
        return allies(owner).contains(uuid.toString());
    }

    public static boolean hasAlly(Player owner, Entity entity) {
        return hasAlly(owner, entity.getUUID());
    }

    /**
     * Returns false with no change for self, for an existing ally, or when the list already holds
     * maxAllies entries. Otherwise it stores the ally's current profile name.
     */
    public static boolean addAlly(Player owner, Player ally) {
        if (owner.getUUID().equals(ally.getUUID()) || hasAlly(owner, ally.getUUID())) return false;
        if (allies(owner).size() >= maxAllies()) return false;
        allies(owner).putString(ally.getUUID().toString(), ally.getGameProfile().getName());
        return true;
    }

    public static boolean removeAlly(Player owner, UUID target) {
        CompoundTag allies = allies(owner);
        String uuid = target.toString();
        if (!allies.contains(uuid)) return false;
        allies.remove(uuid);
        return true;
    }

    /**
     * Matches stored names case-insensitively and removes the first hit in key iteration order. If
     * two allies share a name, only one is removed.
     */
    public static boolean removeAlly(Player owner, String name) {
        CompoundTag allies = allies(owner);
        String uuid = allies.getAllKeys().stream()
                .filter(key -> allies.getString(key).equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
        if (uuid == null) return false;
        allies.remove(uuid);
        return true;
    }

    /**
     * Counts before removing, and drops the whole compound; allies recreates it empty on the next
     * access.
     */
    public static int clearAllies(Player owner) {
        int count = allies(owner).size();
        get(owner).remove(ALLIES);
        return count;
    }

    public static int progress(Player player, String key) {
        return get(player).getInt(key);
    }

    /**
     * Clamps the long into int range before narrowing, so 5,000,000,000 becomes Integer.MAX_VALUE
     * and -3 becomes 0.
     */
    public static void setProgress(Player player, String key, long value) {
        get(player).putInt(key, (int) Math.clamp(value, 0L, Integer.MAX_VALUE));
    }

    public static void addProgress(Player player, String key) {
        addProgress(player, key, 1);
    }

    public static boolean addPowerfulSubjugatedTarget(Player owner, UUID target) {
        // The tag from getCompound may be a detached new one when the key is absent, so it is put
        // back after the write.
        CompoundTag seen = get(owner).getCompound(POWERFUL_SUBJUGATED_TARGETS);
        String key = target.toString();
        if (seen.contains(key)) {
            return false;
        }
        seen.putBoolean(key, true);
        get(owner).put(POWERFUL_SUBJUGATED_TARGETS, seen);
        // Progress rises only on the first sighting of a UUID; a repeat returns false before this
        // point.
        addProgress(owner, MANIPULATOR_POWERFUL_TARGETS);
        return true;
    }

    /**
     * The amount may be negative and the result floors at 0: stored 2 with amount -5 gives 0.
     */
    public static void addProgress(Player player, String key, int amount) {
        CompoundTag data = get(player);
        data.putInt(key, Math.max(0, data.getInt(key) + amount));
    }

    public static double progressAmount(Player player, String key) {
        return get(player).getDouble(key);
    }

    /**
     * Same floor at 0 for double totals.
     */
    public static void addProgressAmount(Player player, String key, double amount) {
        CompoundTag data = get(player);
        data.putDouble(key, Math.max(0D, data.getDouble(key) + amount));
    }

    /**
     * Returns stored names, not UUIDs, sorted case-insensitively.
     */
    public static List<String> allyNames(Player owner) {
        CompoundTag allies = allies(owner);
        return allies.getAllKeys().stream()
                .map(allies::getString)
                .sorted(Comparator.comparing(String::toLowerCase))
                .toList();
    }

    public static boolean protectsAllDamage(Player player) {
        return get(player).getBoolean(ALLY_ALL_DAMAGE);
    }

    public static void setProtectsAllDamage(Player player, boolean protectsAll) {
        get(player).putBoolean(ALLY_ALL_DAMAGE, protectsAll);
    }

    private static CompoundTag allies(Player player) {
        CompoundTag data = get(player);
        if (!data.contains(ALLIES, Tag.TAG_COMPOUND)) {
            data.put(ALLIES, new CompoundTag());
        }
        return data.getCompound(ALLIES);
    }

    /**
     * Players that are not ServerPlayer always get false; otherwise the ledger's result is
     * returned.
     */
    public static boolean addSoulHarvest(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && SoulHarvestLedger.recordKill(serverPlayer);
    }

    /**
     * Migrates first so a legacy value shows up in the new key before it is read.
     */
    public static double soulHarvestHealth(Player player) {
        migrateSoulHarvest(player);
        return get(player).getDouble(SOUL_HARVEST_HEALTH);
    }

    public static double soulHarvestSoulHealth(Player player) {
        migrateSoulHarvest(player);
        return get(player).getDouble(SOUL_HARVEST_SOUL_HEALTH);
    }

    /**
     * The legacy key is dropped so a later migrateSoulHarvest cannot copy its old value back over
     * these totals.
     */
    public static void setSoulHarvest(Player player, double health, double soulHealth) {
        CompoundTag data = get(player);
        data.putDouble(SOUL_HARVEST_HEALTH, Math.max(0D, health));
        data.putDouble(SOUL_HARVEST_SOUL_HEALTH, Math.max(0D, soulHealth));
        data.remove(DRAGON_KING_SOUL_HARVEST);
    }

    /**
     * Keys are removed rather than zeroed, so reads fall back to 0 and no legacy value remains to
     * migrate.
     */
    public static void clearSoulHarvest(Player player) {
        CompoundTag data = get(player);
        data.remove(DRAGON_KING_SOUL_HARVEST);
        data.remove(SOUL_HARVEST_HEALTH);
        data.remove(SOUL_HARVEST_SOUL_HEALTH);
    }

    /**
     * Fills only the keys that are missing, then deletes the legacy key so this runs once. With
     * legacy 4 and health already 10, health stays 10 and soul health becomes 4.
     */
    private static void migrateSoulHarvest(Player player) {
        CompoundTag data = get(player);
        if (!data.contains(DRAGON_KING_SOUL_HARVEST)) return;
        double legacyCount = Math.max(0D, data.getDouble(DRAGON_KING_SOUL_HARVEST));
        if (!data.contains(SOUL_HARVEST_HEALTH)) data.putDouble(SOUL_HARVEST_HEALTH, legacyCount);
        if (!data.contains(SOUL_HARVEST_SOUL_HEALTH)) data.putDouble(SOUL_HARVEST_SOUL_HEALTH, legacyCount);
        data.remove(DRAGON_KING_SOUL_HARVEST);
    }
}
