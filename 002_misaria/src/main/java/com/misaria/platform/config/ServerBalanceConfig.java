/*
 * Builds NeoForge server config values for every Misaria ability listed in a bundled JSON
 * catalogue and for seven demon-dragon stages, and answers balance queries from them. The static
 * initializer parses the catalogue and turns each entry into an Ability, which defines its entries
 * on a builder from ConfigLayout and adds one Mode per native mode label; each stage name becomes
 * a Race. The static query methods map a ResourceLocation to an Ability and a mode index to a
 * Mode. When neither matches they return a neutral answer: allowed, unscaled, or 1.0.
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

public final class ServerBalanceConfig {
    /**
     * Filled once by the static initializer, keyed by ability path without namespace; the
     * LinkedHashMap keeps catalogue order.
     */
    public static final Map<String, Ability> ABILITIES = new LinkedHashMap<>();
    /**
     * Insertion order equals stage order 0 to 6, which race(int) depends on.
     */
    public static final Map<String, Race> RACES = new LinkedHashMap<>();
    /**
     * Abilities whose legacy config file lives under magic/ instead of skills/; the Ability
     * constructor uses this to choose the legacy path.
     */
    private static final Set<String> MAGICS = Set.of("push", "pull", "gravity_circle_amplification",
        "gravity_amplification", "flight", "almighty_push", "planetary_devastation", "divination", "time_stop",
        "time_reverse", "disturb_magic", "detoxification", "advanced_detoxification", "divine_detoxification",
        "gravity_boulder");

    static {
        // If the resource is missing, requireNonNull throws. That, like the wrapped IOException,
        // fails class initialization, so no query works without the catalogue.
        try (InputStream in = Objects.requireNonNull(ServerBalanceConfig.class.getResourceAsStream("/maintenance-config-catalog.json"));
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject catalog = JsonParser.parseReader(reader).getAsJsonObject();
            // Each key is an ability path and each value must be a JSON array of mode labels; any
            // other shape throws from getAsJsonArray.
            catalog.entrySet().forEach(e -> ABILITIES.put(e.getKey(), new Ability(e.getKey(), e.getValue().getAsJsonArray())));
        } catch (IOException e) { throw new ExceptionInInitializerError(e); }
        String[] racial = {"lesser_demon_dragon", "demon_dragon", "greater_demon_dragon", "arch_demon_dragon",
            "demon_dragon_king", "demon_dragon_lord", "demon_dragon_god"};
        // The array index becomes the stage order that sets each Race's defaults and picks its
        // race file.
        for (int i = 0; i < racial.length; ++i) RACES.put(racial[i], new Race(i));
    }

    /**
     * Calling this static method first runs the static initializer, so every Ability and Race spec
     * exists before ConfigLayout.register runs.
     */
    public static void register(ModContainer container) { ConfigLayout.register(container); }
    public static Ability ability(ResourceLocation id) {
        // Only the misaria namespace is configured. Any other ID, or null, gives null, which the
        // callers below treat as unrestricted.
        return id == null || !id.getNamespace().equals("misaria") ? null : ABILITIES.get(id.getPath());
    }
    /**
     * Returns null for an unknown ability or an index outside 0 to modes.size() - 1. For example,
     * index 5 on an ability with three labels gives null.
     */
    public static Mode mode(ResourceLocation id, int index) {
        Ability a = ability(id);
        return a != null && index >= 0 && index < a.modes.size() ? a.modes.get(index) : null;
    }
    /**
     * A catalogued ability follows its allowAcquisition switch; anything unknown may always be
     * acquired.
     */
    public static boolean mayAcquire(ResourceLocation id) { Ability a = ability(id); return a == null || a.allowAcquisition.get(); }
    /**
     * Because && binds tighter than ||, an unknown ability is always allowed. Otherwise
     * allowActiveUse must be on, and the mode switch is read only for an index inside the
     * catalogue.
     */
    public static boolean mayActivate(ResourceLocation id, int index) {
        Ability a = ability(id); Mode m = mode(id, index);
        return a == null || a.allowActiveUse.get() && (m == null || m.enabled.get());
    }
    /**
     * Multiplies by the Aura or Magicule multiplier of the mode, returning the base unchanged
     * without one. For example, base 40 with an Aura multiplier of 0.5 gives 20.0.
     */
    public static double nativeCost(ResourceLocation id, int index, double base, boolean aura) {
        Mode m = mode(id, index);
        return m == null ? base : base * (aura ? m.nativeAuraCostMultiplier.get() : m.nativeMagiculeCostMultiplier.get());
    }

    /**
     * A zero or negative base is returned as it is, so only positive cooldowns of known modes
     * reach scaleCooldown.
     */
    public static int cooldown(ResourceLocation id, int index, int base) {
        Mode m = mode(id, index);
        return m == null || base <= 0 ? base : scaleCooldown(base, m.cooldownMultiplier.get());
    }
    /**
     * Rounds base times multiplier, then clamps to 1 through Integer.MAX_VALUE. For example, base
     * 3 with multiplier 0.1 rounds 0.3 to 0 and returns 1, while base 100 with 2.5 gives 250.
     */
    public static int scaleCooldown(int base, double multiplier) {
        if (base <= 0 || multiplier <= 0.0) return 0;
        // Never collapse a finite configured wait to zero: zero is the separate "no cooldown" switch.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, Math.round(base * multiplier)));
    }
    public static double damage(ResourceLocation id, int index) {
        if (id != null && id.getNamespace().equals("misaria")) {
            String p = id.getPath();
            // Some extra mode indices share the damage setting of a regular mode.
            if ((p.equals("undead") || p.equals("death_god_randolph")) && index == 90) index = 0;
            // For these two abilities, indices 89 and 90 read mode 0 and index 91 reads mode 1.
            // For example, trickster index 91 returns mode 1's damageMultiplier.
            if (p.equals("trickster") || p.equals("north_god_kalman")) {
                if (index == 89 || index == 90) index = 0; else if (index == 91) index = 1;
            }
        }
        // After remapping, a missing ability or an out-of-range index yields the neutral 1.0.
        Mode m = mode(id, index); return m == null ? 1.0 : m.damageMultiplier.get();
    }
    /**
     * Only the death_god_randolph Ability defines the drop switches, so this needs that catalogue
     * entry; otherwise the lookup is null and the call throws.
     */
    public static boolean mayDropRandolphItems(boolean player) {
        Ability a = ABILITIES.get("death_god_randolph");
        return player ? a.dropPlayerItems.get() : a.dropMobItems.get();
    }
    /**
     * Returns true when the target should be copied rather than stolen: it negates the player
     * steal switch for players and the mob switch for every other entity. Needs the adventurer
     * entry.
     */
    public static boolean skillCopy(LivingEntity target) {
        Ability a = ABILITIES.get("adventurer");
        return !(target instanceof Player ? a.playerSkillSteal : a.mobSkillSteal).get();
    }
    /**
     * Matches the skill type against blocked categories, trimmed and ignoring case, or the full
     * namespace:path against the exact ID list. Empty lists block nothing, and id must be
     * non-null.
     */
    public static boolean blocksSkillTransfer(ResourceLocation id, Skill.SkillType type) {
        Ability a = ABILITIES.get("adventurer");
        return a.blockedCategories.get().stream().anyMatch(s -> s.trim().equalsIgnoreCase(type.name()))
            || a.blockedSkillIds.get().contains(id.toString());
    }
    /**
     * Element validator for blockedCategories: only strings naming a Skill.SkillType pass, so "
     * ultimate " is accepted and a number is rejected.
     */
    public static boolean validSkillCategory(Object value) {
        return value instanceof String s && Arrays.stream(Skill.SkillType.values())
            .anyMatch(t -> t.name().equalsIgnoreCase(s.trim()));
    }
    /**
     * Copies the values in insertion order and indexes them, so 0 is lesser_demon_dragon and 6 is
     * demon_dragon_god; other ordinals throw IndexOutOfBoundsException.
     */
    public static Race race(int ordinal) { return new ArrayList<>(RACES.values()).get(ordinal); }

    /**
     * The steal, pet and blacklist fields are set only for adventurer, and the drop fields only
     * for death_god_randolph; for every other ability they stay null.
     */
    public static final class Ability {
        public final ModConfigSpec.BooleanValue allowAcquisition, allowActiveUse, allowPassiveToggle, allowTerrainDamage,
            dropPlayerItems, dropMobItems, protectPetSkills;
        public final ModConfigSpec.BooleanValue playerSkillSteal, mobSkillSteal;
        public final ModConfigSpec.ConfigValue<List<? extends String>> blockedCategories, blockedSkillIds;
        /**
         * Index i holds native mode i in catalogue order, so callers' indices address it directly.
         */
        public final List<Mode> modes = new ArrayList<>();
        Ability(String id, JsonArray subskills) {
            String legacy = (MAGICS.contains(id) ? "magic/" : "skills/") + id + ".toml";
            String file = ConfigLayout.abilityFile(id);
            ModConfigSpec.Builder b = ConfigLayout.builder(file);
            // When ConfigLayout gives a file other than the legacy path, all entries are nested
            // two levels under abilities.<id>. The pop(2) at the end undoes this.
            boolean compatibility = !legacy.equals(file);
            if (compatibility) b.push("abilities").push(id);
            b.comment("Controls for misaria:" + id + ". Detailed balance is in this same file.");
            allowAcquisition = b.comment("Allow learning this ability. Existing ownership is kept.").worldRestart().define("allowAcquisition", true);
            allowActiveUse = b.comment("Allow active subskills. Inherent passives are not removed.").worldRestart().define("allowActiveUse", true);
            allowPassiveToggle = b.comment("Allow enabling its native passive toggle. Switching it off remains allowed.").worldRestart().define("allowPassiveToggle", true);
            allowTerrainDamage = b.comment("Allow this ability to change/restore blocks. Claim and spawn protection still apply.").worldRestart().define("allowTerrainDamage", true);
            playerSkillSteal = id.equals("adventurer") ? b.comment("Adventurer/Kazuma against PLAYERS: true steals/removes their skill; false copies and leaves it intact. Independent of the skillSteal gamerule.").worldRestart().define("playerSkillSteal", true) : null;
            mobSkillSteal = id.equals("adventurer") ? b.comment("Adventurer/Kazuma against MOBS: true steals/removes their skill; false copies and leaves it intact. Independent of the skillSteal gamerule.").worldRestart().define("mobSkillSteal", true) : null;
            protectPetSkills = id.equals("adventurer") ? b.comment("Block Adventurer/Kazuma skill stealing AND copying from tamed/owned creatures or any custom-named mob. Players are unaffected.").worldRestart().define("protectTamedOrNamedPetsFromSkillTheft", false) : null;
            if (id.equals("adventurer")) {
                b.comment("Shared skill steal/copy blacklist for Adventurer and Fortune God, Kazuma. Item Pickpocket is unchanged.",
                    "Empty lists preserve existing behavior. These restrictions never enable otherwise ineligible skills.").push("skillBlacklist");
                blockedCategories = b.comment("Categories to forbid: COMMON, EXTRA, INTRINSIC, UNIQUE, ULTIMATE, RESISTANCE (case-insensitive).").worldRestart()
                    .defineListAllowEmpty("blockedCategories", List.of(), () -> "ULTIMATE", ServerBalanceConfig::validSkillCategory);
                blockedSkillIds = b.comment("Exact skill registry IDs to forbid, e.g. misaria:water_saint. Works with other mods too.",
                    "Use namespace:id, not display names. Unknown valid IDs are harmless.").worldRestart()
                    .defineListAllowEmpty("blockedSkillIds", List.of(), () -> "misaria:water_saint", v -> PickpocketConfig.validId(v, false));
                b.pop();
            } else { blockedCategories = null; blockedSkillIds = null; }
            if (id.equals("death_god_randolph")) {
                b.push("voiceOfTheAbyss");
                dropPlayerItems = b.comment("Allow Voice of the Abyss to drop PLAYERS' held items. False disables ONLY the item dropping; damage and other effects remain.").worldRestart().define("dropPlayerItems", true);
                dropMobItems = b.comment("Allow the same disarm against non-player entities.").worldRestart().define("dropMobItems", true);
                b.pop();
            } else { dropPlayerItems = null; dropMobItems = null; }
            b.push("subskills");
            for (int i = 0; i < subskills.size(); ++i) {
                String label = subskills.get(i).getAsString();
                // Dots become underscores so push keeps the label as one section instead of
                // splitting it into nested path parts.
                b.comment("Native mode " + i + ": " + label + ". IDs/indices are not renumbered when disabled.")
                    .push(label.replace('.', '_'));
                // Mode defines its entries inside the section just pushed, and it must be popped
                // before the next label.
                modes.add(new Mode(b));
                b.pop();
            }
            b.pop();
            // Collects what goes to ConfigLayout.trackPolicy: the four ability switches, the drop
            // pair when present, and five values per mode. The adventurer steal, pet and blacklist
            // entries are not collected.
            List<ModConfigSpec.ConfigValue<?>> policy = new ArrayList<>(List.of(allowAcquisition, allowActiveUse,
                allowPassiveToggle, allowTerrainDamage));
            if (dropPlayerItems != null) policy.addAll(List.of(dropPlayerItems, dropMobItems));
            for (Mode m : modes) policy.addAll(List.of(m.enabled, m.damageMultiplier, m.cooldownMultiplier,
                m.nativeAuraCostMultiplier, m.nativeMagiculeCostMultiplier));
            // Depth 2 matches the abilities and id pushes made when compatibility is true.
            policy.forEach(v -> ConfigLayout.trackPolicy(legacy, file, compatibility ? 2 : 0, v));
            if (compatibility) b.pop(2);
        }
    }

    /**
     * Per-mode values; the multipliers range 0 to 100 and default to 1.0, so untouched settings
     * leave cost, cooldown and damage unchanged through the queries above.
     */
    public static final class Mode {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue damageMultiplier, cooldownMultiplier,
            nativeAuraCostMultiplier, nativeMagiculeCostMultiplier;
        /**
         * Expects the builder already pushed into the mode's own section, since it pushes nothing
         * itself.
         */
        Mode(ModConfigSpec.Builder b) {
            enabled = b.comment("Enable this mode's press/hold/release input; it remains visible when disabled.",
                "Also controls Endless Current. End active effects before changing settings.").worldRestart().define("enabled", true);
            damageMultiplier = b.comment("Mode damage multiplier. Does not change ordinary melee, healing or utility.")
                .worldRestart().defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            cooldownMultiplier = b.comment("Cooldown multiplier, after family/global scaling. 0 = no cooldown.")
                .worldRestart().defineInRange("cooldownMultiplier", 1.0, 0.0, 100.0);
            nativeAuraCostMultiplier = b.comment("Native mode Aura cost multiplier. Custom drains use detailed balance settings.")
                .worldRestart().defineInRange("nativeAuraCostMultiplier", 1.0, 0.0, 100.0);
            nativeMagiculeCostMultiplier = b.comment("Native mode Magicule cost multiplier. Upkeep, percentage drains and terrain costs use detailed balance settings.")
                .worldRestart().defineInRange("nativeMagiculeCostMultiplier", 1.0, 0.0, 100.0);
        }
    }

    /**
     * One stage's controls, written under a controls section of the race file ConfigLayout gives
     * for that stage order.
     */
    public static final class Race {
        public final ModConfigSpec.BooleanValue allowEvolutionInto;
        public final ModConfigSpec.DoubleValue flightSpeedBonus, toughnessPerArmor, knockbackResistance;
        Race(int order) {
            ModConfigSpec.Builder b = ConfigLayout.builder(ConfigLayout.raceFile(order));
            b.push("controls");
            b.comment("Demon-Dragon stage controls. Detailed stats and EP/Essence requirements are in this file's balance section.");
            allowEvolutionInto = b.comment("Expose this stage as a next evolution. Existing members are retained; no registry entry is removed.")
                .worldRestart().define("allowEvolutionInto", true);
            // The default grows by 0.10 per stage: 0.50 at order 0, 0.80 at order 3 and 1.10 at
            // order 6.
            flightSpeedBonus = b.comment("Flying speed ADD_MULTIPLIED_BASE bonus.").worldRestart()
                .defineInRange("flightSpeedBonus", 0.50 + order * 0.10, 0.0, 100.0);
            toughnessPerArmor = b.comment("Flat armour toughness per configured point of racial armour.").worldRestart()
                .defineInRange("toughnessPerArmor", 0.50, 0.0, 100.0);
            // The default is 0.45 plus 0.10 per stage, capped to fit the 0 to 1 range. Order 5
            // gives 0.95, and order 6 gives 1.05, capped to 1.0.
            knockbackResistance = b.comment("Flat knockback resistance bonus.").worldRestart()
                .defineInRange("knockbackResistance", Math.min(1.0, 0.45 + order * 0.10), 0.0, 1.0);
            b.pop();
        }
    }

    /**
     * All members are static; the private constructor stops other classes from creating instances.
     */
    private ServerBalanceConfig() {}
}
