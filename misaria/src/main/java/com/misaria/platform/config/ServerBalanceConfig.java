/*
 * Defines NeoForge server config for each Misaria ability in a bundled JSON catalogue and for
 * seven demon-dragon stages, and answers balance queries from those values. Class initialization
 * parses the catalogue, builds one Ability per entry with one Mode per native mode label, and
 * creates one Race per stage, all through builders from ConfigLayout. The query methods resolve an
 * id and mode index to these objects and return neutral results when nothing matches. The
 * adventurer's steal and blacklist fields point at values held by CopyRulesConfig instead of
 * defining entries here.
 */
package com.misaria.platform.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.manasmods.tensura.ability.skill.Skill;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-side controls for Misaria abilities and demon-dragon stages. */
public final class ServerBalanceConfig {
    /** Ability controls keyed by ability path, built from the bundled catalogue of native mode names. */
    public static final Map<String, Ability> ABILITIES = new LinkedHashMap<>();
    /**
     * Keyed by stage name in stage order 0 to 6; race(int) indexes this order.
     */
    public static final Map<String, Race> RACES = new LinkedHashMap<>();
    /**
     * Abilities whose legacy config path starts with magic/ rather than skills/.
     */
    private static final Set<String> MAGICS = Set.of("push", "pull",
            "gravity_circle_amplification", "gravity_amplification", "flight",
            "almighty_push", "planetary_devastation", "divination", "time_stop",
            "time_reverse", "disturb_magic", "detoxification",
            "advanced_detoxification", "divine_detoxification", "gravity_boulder");

    static {
        // A missing resource makes requireNonNull throw, and that fails class initialization just
        // as the wrapped IOException below does.
        try (InputStream input = Objects.requireNonNull(ServerBalanceConfig.class
                .getResourceAsStream("/maintenance-config-catalog.json"));
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonObject catalog = JsonParser.parseReader(reader).getAsJsonObject();
            // Every catalogue value must be a JSON array of mode labels, or getAsJsonArray throws
            // during initialization.
            catalog.entrySet().forEach(entry -> ABILITIES.put(entry.getKey(),
                    new Ability(entry.getKey(), entry.getValue().getAsJsonArray())));
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
        String[] stages = {
                "lesser_demon_dragon", "demon_dragon", "greater_demon_dragon",
                "arch_demon_dragon", "demon_dragon_king", "demon_dragon_lord",
                "demon_dragon_god"
        };
        // The loop index is the stage order that sets each Race's defaults and its race file.
        for (int i = 0; i < stages.length; i++) RACES.put(stages[i], new Race(i));
    }

    public static void register(ModContainer container) {
        // The static initializer has already run once this static method is called, so every spec
        // is built first.
        ConfigLayout.register(container);
    }

    public static Ability ability(ResourceLocation id) {
        // Only the misaria namespace is looked up. Any other namespace, or a null id, yields
        // null.
        return id == null || !id.getNamespace().equals("misaria")
                ? null : ABILITIES.get(id.getPath());
    }

    /**
     * Null for unknown abilities and for indices below 0 or at least modes.size(). For example,
     * index 3 on a three-mode ability gives null.
     */
    public static Mode mode(ResourceLocation id, int index) {
        Ability ability = ability(id);
        return ability == null || index < 0 || index >= ability.modes.size()
                ? null : ability.modes.get(index);
    }

    public static boolean mayAcquire(ResourceLocation id) {
        Ability ability = ability(id);
        // Abilities outside the catalogue or the misaria namespace are never blocked.
        return ability == null || ability.allowAcquisition.get();
    }

    /**
     * An unknown ability is always allowed. A known one needs allowActiveUse on, plus the mode's
     * enabled switch when the index names a catalogued mode.
     */
    public static boolean mayActivate(ResourceLocation id, int index) {
        Ability ability = ability(id);
        Mode mode = mode(id, index);
        return ability == null || (ability.allowActiveUse.get()
                && (mode == null || mode.enabled.get()));
    }

    /**
     * Without a matching mode the amount is returned unscaled. For example, amount 40 with a
     * Magicule multiplier of 0.25 gives 10.0.
     */
    public static double nativeCost(ResourceLocation id, int index, double amount,
                                    boolean aura) {
        Mode mode = mode(id, index);
        return mode == null ? amount : amount * (aura
                ? mode.nativeAuraCostMultiplier.get()
                : mode.nativeMagiculeCostMultiplier.get());
    }

    /**
     * Zero or negative values pass through unchanged, including negatives, which scaleCooldown
     * would turn into 0.
     */
    public static int cooldown(ResourceLocation id, int index, int seconds) {
        Mode mode = mode(id, index);
        return mode == null || seconds <= 0 ? seconds
                : scaleCooldown(seconds, mode.cooldownMultiplier.get());
    }

    /**
     * A multiplier of 0 gives 0, meaning no cooldown, while a positive product that rounds to 0 is
     * raised to 1. For example, 4 times 0.1 rounds 0.4 to 0 and returns 1; results above
     * Integer.MAX_VALUE are capped.
     */
    public static int scaleCooldown(int seconds, double multiplier) {
        return seconds <= 0 || multiplier <= 0.0 ? 0 : (int) Math.min(Integer.MAX_VALUE,
                Math.max(1L, Math.round(seconds * multiplier)));
    }

    /** Extra move indices of some abilities share the damage setting of a base mode. */
    public static double damage(ResourceLocation id, int index) {
        if (id != null && id.getNamespace().equals("misaria")) {
            String path = id.getPath();
            // Index 90 of undead or death_god_randolph reads mode 0's damage setting.
            if ((path.equals("undead") || path.equals("death_god_randolph")) && index == 90) index = 0;
            if (path.equals("trickster") || path.equals("north_god_kalman")) {
                // For trickster or north_god_kalman, 89 and 90 map to mode 0 and 91 to mode 1. For
                // example, index 91 returns mode 1's damageMultiplier.
                if (index == 89 || index == 90) index = 0;
                else if (index == 91) index = 1;
            }
        }
        // After remapping, any ability or index outside the catalogue gives the neutral 1.0.
        Mode mode = mode(id, index);
        return mode == null ? 1.0 : mode.damageMultiplier.get();
    }

    /**
     * Needs the death_god_randolph catalogue entry, since only it sets the drop switches;
     * otherwise this throws on a null lookup.
     */
    public static boolean mayDropRandolphItems(boolean player) {
        Ability ability = ABILITIES.get("death_god_randolph");
        return player ? ability.dropPlayerItems.get() : ability.dropMobItems.get();
    }

    /**
     * True means copy rather than steal: it negates the player steal value for players and the mob
     * value for all other entities. Needs the adventurer entry.
     */
    public static boolean skillCopy(LivingEntity target) {
        Ability policy = ABILITIES.get("adventurer");
        return !(target instanceof Player
                ? policy.playerSkillSteal : policy.mobSkillSteal).get();
    }

    /**
     * Only a String that names a Skill.SkillType, ignoring case and surrounding spaces, passes;
     * any other object is rejected.
     */
    public static boolean validSkillCategory(Object value) {
        return value instanceof String text && Arrays.stream(
                Skill.SkillType.values())
                .anyMatch(category -> category.name().equalsIgnoreCase(text.trim()));
    }

    /**
     * Copies the values in insertion order and indexes the list: 0 is lesser_demon_dragon and 6 is
     * demon_dragon_god, and other ordinals throw IndexOutOfBoundsException.
     */
    public static Race race(int ordinal) {
        return new ArrayList<>(RACES.values()).get(ordinal);
    }

    /** Every native mode can be switched off without displacing others. */
    public static final class Ability {
        public final ModConfigSpec.BooleanValue allowAcquisition, allowActiveUse,
                allowPassiveToggle, allowTerrainDamage, dropPlayerItems, dropMobItems,
                protectPetSkills, playerSkillSteal, mobSkillSteal;
        public final ModConfigSpec.ConfigValue<List<? extends String>> blockedCategories, blockedSkillIds;
        /**
         * Holds native mode i at index i, in the catalogue's order.
         */
        public final List<Mode> modes = new ArrayList<>();

        Ability(String id, JsonArray names) {
            // The legacy path depends on MAGICS. When ConfigLayout gives a different target,
            // entries go under abilities.<id> and are tracked with depth 2.
            String oldFile = (MAGICS.contains(id) ? "magic/" : "skills/") + id + ".toml";
            String target = ConfigLayout.abilityFile(id);
            ModConfigSpec.Builder builder = ConfigLayout.builder(target);
            boolean nested = !oldFile.equals(target);
            if (nested) builder.push("abilities").push(id);
            builder.comment("Controls for misaria:" + id
                    + ". Detailed balance is in this same file.");
            allowAcquisition = builder
                    .comment("Allow learning this ability. Existing ownership is kept.")
                    .worldRestart().define("allowAcquisition", true);
            allowActiveUse = builder
                    .comment("Allow active subskills. Inherent passives are not removed.")
                    .worldRestart().define("allowActiveUse", true);
            allowPassiveToggle = builder
                    .comment("Allow enabling its native passive toggle. Switching it off remains allowed.")
                    .worldRestart().define("allowPassiveToggle", true);
            allowTerrainDamage = builder
                    .comment("Allow this ability to change/restore blocks. Claim and spawn protection still apply.")
                    .worldRestart().define("allowTerrainDamage", true);
            // For adventurer these refer to values owned by CopyRulesConfig, so nothing is defined
            // on this builder; every other ability gets null.
            playerSkillSteal = id.equals("adventurer") ? CopyRulesConfig.PLAYER_SKILL_STEAL : null;
            mobSkillSteal = id.equals("adventurer") ? CopyRulesConfig.MOB_SKILL_STEAL : null;
            protectPetSkills = id.equals("adventurer") ? CopyRulesConfig.PROTECT_PET_SKILLS : null;
            blockedCategories = id.equals("adventurer") ? CopyRulesConfig.GLOBAL.players.steal.blockedCategories : null;
            blockedSkillIds = id.equals("adventurer") ? CopyRulesConfig.GLOBAL.players.steal.blockedSkillIds : null;
            if (id.equals("death_god_randolph")) {
                builder.push("voiceOfTheAbyss");
                dropPlayerItems = builder.comment(
                        "Allow Voice of the Abyss to drop PLAYERS' held items. False disables ONLY the item dropping; damage and other effects remain.")
                        .worldRestart().define("dropPlayerItems", true);
                dropMobItems = builder
                        .comment("Allow the same disarm against non-player entities.")
                        .worldRestart().define("dropMobItems", true);
                builder.pop();
            } else {
                dropPlayerItems = null;
                dropMobItems = null;
            }
            builder.push("subskills");
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i).getAsString();
                // Dots in a label become underscores so push treats it as one section name rather
                // than a dotted path.
                builder.comment("Native mode " + i + ": " + name
                        + ". IDs/indices are not renumbered when disabled.")
                        .push(name.replace('.', '_'));
                // Mode defines its entries in the section just pushed; popping straight after
                // keeps the next label at the same level.
                modes.add(new Mode(builder));
                builder.pop();
            }
            builder.pop();
            // Only the four ability switches, the drop pair when present, and five values per mode
            // are passed to trackPolicy. The shared adventurer values are not.
            ArrayList<ModConfigSpec.ConfigValue<?>> fields = new ArrayList<>();
            fields.addAll(List.of(allowAcquisition, allowActiveUse, allowPassiveToggle,
                    allowTerrainDamage));
            if (dropPlayerItems != null) fields.addAll(List.of(dropPlayerItems, dropMobItems));
            for (Mode mode : modes) fields.addAll(List.of(mode.enabled, mode.damageMultiplier,
                    mode.cooldownMultiplier, mode.nativeAuraCostMultiplier,
                    mode.nativeMagiculeCostMultiplier));
            for (ModConfigSpec.ConfigValue<?> field : fields) {
                ConfigLayout.trackPolicy(oldFile, target, nested ? 2 : 0, field);
            }
            // Closes abilities and id only after every inner push has been popped.
            if (nested) builder.pop(2);
        }
    }

    /**
     * Switch and four multipliers, each from 0 to 100 with default 1.0, so untouched settings
     * leave the query results unscaled.
     */
    public static final class Mode {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue damageMultiplier, cooldownMultiplier,
                nativeAuraCostMultiplier, nativeMagiculeCostMultiplier;

        /**
         * The caller must have pushed the mode's section already, since this constructor pushes
         * nothing.
         */
        Mode(ModConfigSpec.Builder builder) {
            enabled = builder.comment("Enable this mode's press/hold/release input; it remains visible when disabled.",
                            "Also controls Endless Current. End active effects before changing settings.")
                    .worldRestart().define("enabled", true);
            damageMultiplier = builder
                    .comment("Mode damage multiplier. Does not change ordinary melee, healing or utility.")
                    .worldRestart().defineInRange("damageMultiplier", 1.0D, 0.0D, 100.0D);
            cooldownMultiplier = builder
                    .comment("Cooldown multiplier, after family/global scaling. 0 = no cooldown.")
                    .worldRestart().defineInRange("cooldownMultiplier", 1.0D, 0.0D, 100.0D);
            nativeAuraCostMultiplier = builder
                    .comment("Native mode Aura cost multiplier. Custom drains use detailed balance settings.")
                    .worldRestart().defineInRange("nativeAuraCostMultiplier", 1.0D, 0.0D, 100.0D);
            nativeMagiculeCostMultiplier = builder
                    .comment("Native mode Magicule cost multiplier. Upkeep, percentage drains and terrain costs use detailed balance settings.")
                    .worldRestart().defineInRange("nativeMagiculeCostMultiplier", 1.0D, 0.0D, 100.0D);
        }
    }

    public static final class Race {
        public final ModConfigSpec.BooleanValue allowEvolutionInto;
        public final ModConfigSpec.DoubleValue flightSpeedBonus, toughnessPerArmor, knockbackResistance;

        /**
         * Writes to the race file that ConfigLayout gives for this stage, under a controls
         * section.
         */
        Race(int stage) {
            ModConfigSpec.Builder builder = ConfigLayout.builder(ConfigLayout.raceFile(stage));
            builder.push("controls");
            builder.comment("Demon-Dragon stage controls. Detailed stats and EP/Essence requirements are in this file's balance section.");
            allowEvolutionInto = builder
                    .comment("Expose this stage as a next evolution. Existing members are retained; no registry entry is removed.")
                    .worldRestart().define("allowEvolutionInto", true);
            // The default rises 0.1 per stage: 0.5 at stage 0, 0.8 at stage 3 and 1.1 at stage 6.
            flightSpeedBonus = builder.comment("Flying speed ADD_MULTIPLIED_BASE bonus.")
                    .worldRestart().defineInRange("flightSpeedBonus", 0.5D + stage * 0.1D, 0.0D, 100.0D);
            toughnessPerArmor = builder
                    .comment("Flat armour toughness per configured point of racial armour.")
                    .worldRestart().defineInRange("toughnessPerArmor", 0.5D, 0.0D, 100.0D);
            // The default is 0.45 plus 0.1 per stage, capped at 1.0. Stage 5 gives 0.95, and stage
            // 6 gives 1.05, which becomes 1.0.
            knockbackResistance = builder.comment("Flat knockback resistance bonus.")
                    .worldRestart().defineInRange("knockbackResistance", Math.min(1.0D, 0.45D + stage * 0.1D), 0.0D, 1.0D);
            builder.pop();
        }
    }

    /**
     * A private constructor because every member is static.
     */
    private ServerBalanceConfig() {
    }
}
