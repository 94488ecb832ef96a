/*
 * Defines the copy-blacklist.toml spec and answers whether a skill may be copied or stolen. The
 * static block, built through ConfigLayout.builder, creates global lists, one scope per entry in
 * COPIERS, and the adventurerKazuma flags. Scope, TargetRules and Rules mirror that nesting.
 * allows first requires the global scope to pass, then the copier's own scope if it has one. Each
 * scope picks player or mob lists by the skill's source, and copy or steal lists by the action.
 */
package com.misaria.platform.config;

import com.misaria.shared.inventory.SyntheticBodySafety;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Copy and steal restrictions for skills, global and per copying skill. */
public final class CopyRulesConfig {
    public static final String FILE = "copy-blacklist.toml";

    /**
     * Each name becomes a skills.<name> table; only adventurer and fortune_god_kazuma also get
     * steal lists.
     */
    public static final List<String> COPIERS = List.of(
            "dragon_king", "dragon_god_orsted", "originator", "technique_god_laplace", "magic_god_laplace",
            "quagmire", "education_god_quagmire", "adventurer", "fortune_god_kazuma", "man_god_hitogami");

    public static final Scope GLOBAL;
    public static final Map<String, Scope> SKILLS = new LinkedHashMap<>();
    public static final ModConfigSpec.BooleanValue PLAYER_SKILL_STEAL;
    public static final ModConfigSpec.BooleanValue MOB_SKILL_STEAL;
    public static final ModConfigSpec.BooleanValue PROTECT_PET_SKILLS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_SKILL_IDS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_CATEGORIES;

    static {
        var b = ConfigLayout.builder(FILE);
        b.push("migration")
                .comment("Internal one-time copy/steal configuration consolidation marker.")
                .defineInRange("copyBlacklistVersion", 0, 0, 1);
        b.pop();

        b.comment(
                "All MisaRia skill copy/steal restrictions. Item Pickpocket stays in its own file.",
                "Global + individual lists BOTH apply. Players/mobs refer to the SOURCE of the skill.",
                "copy keeps the original; steal removes it. Lists never enable otherwise ineligible skills.",
                "Targetless bulk knowledge checks BOTH source lists so it cannot bypass restrictions.",
                "Empty lists preserve normal behavior. Save changes and run /misaria reload.")
                .push("global");
        // The global scope is built with steal lists, so both copying and stealing are checked
        // globally.
        GLOBAL = new Scope(b, true);
        b.pop();
        // These aliases point at global.players.copy only. The binding below records the old
        // copyBlacklist.blockedSkillIds value in skills/copy-rules.toml as feeding this file,
        // which ConfigPresentation uses when deciding to archive that source.
        BLOCKED_SKILL_IDS = GLOBAL.players.copy.blockedSkillIds;
        BLOCKED_CATEGORIES = GLOBAL.players.copy.blockedCategories;
        ConfigLayout.BINDINGS.add(new ConfigLayout.Binding("skills/copy-rules.toml", List.of("copyBlacklist", "blockedSkillIds"), FILE, BLOCKED_SKILL_IDS));

        b.push("skills");
        for (String id : COPIERS) {
            b.comment("Only misaria:" + id + ". Unique and Ultimate forms have independent lists.").push(id);
            SKILLS.put(id, new Scope(b, id.equals("adventurer") || id.equals("fortune_god_kazuma")));
            b.pop();
        }
        b.pop();

        b.comment("Adventurer/Kazuma transfer behavior. Independent of the skillSteal gamerule.").push("adventurerKazuma");
        PLAYER_SKILL_STEAL = b.comment("Against players: true = steal/remove; false = copy/keep the original.")
                .worldRestart().define("playerSkillSteal", true);
        MOB_SKILL_STEAL = b.comment("Against mobs: true = steal/remove; false = copy/keep the original.")
                .worldRestart().define("mobSkillSteal", true);
        PROTECT_PET_SKILLS = b.comment("Block BOTH copying and stealing from tamed/owned or custom-named mobs. Players unaffected.")
                .worldRestart().define("protectTamedOrNamedPetsFromSkillTheft", false);
        b.pop();
    }

    /**
     * Rejects values that are not strings; " ultimate " passes because it is trimmed and
     * uppercased before lookup.
     */
    public static boolean validCategory(Object value) {
        return value instanceof String text && Set.of(
                "COMMON", "EXTRA", "INTRINSIC", "UNIQUE", "ULTIMATE",
                "RESISTANCE", "MAGIC", "BATTLEWILL").contains(text.trim().toUpperCase(Locale.ROOT));
    }

    public static final class Rules {
        public final ModConfigSpec.ConfigValue<List<? extends String>> blockedSkillIds;
        public final ModConfigSpec.ConfigValue<List<? extends String>> blockedCategories;

        Rules(ModConfigSpec.Builder b) {
            blockedSkillIds = b.comment(
                            "Exact registry IDs (namespace:id), including other mods. Unknown valid IDs match nothing.")
                    .worldRestart()
                    .defineListAllowEmpty("blockedSkillIds", List.of(),
                            () -> "tensura:flame_manipulation", value -> PickpocketConfig.validId(value, false));
            blockedCategories = b.comment(
                            "COMMON, EXTRA, INTRINSIC, UNIQUE, ULTIMATE, RESISTANCE, MAGIC, BATTLEWILL (case-insensitive).")
                    .worldRestart()
                    .defineListAllowEmpty("blockedCategories", List.of(),
                            () -> "ULTIMATE", CopyRulesConfig::validCategory);
        }

        boolean allows(ManasSkill skill) {
            ResourceLocation id = skill.getRegistryName();
            // Blocked IDs are compared with the full namespace:id text, so the match is exact and
            // case-sensitive.
            if (id != null && blockedSkillIds.get().contains(id.toString())) {
                return false;
            }
            // Magic and Battlewill are checked before the generic Skill type. A skill of none of
            // these kinds gets an empty category, which no value accepted by validCategory equals.
            String category = skill instanceof Magic ? "MAGIC"
                    : (Object) skill instanceof Battlewill ? "BATTLEWILL"
                    : skill instanceof Skill typed ? typed.getType().name() : "";
            return blockedCategories.get().stream().noneMatch(
                    value -> value.trim().equalsIgnoreCase(category));
        }
    }

    public static final class TargetRules {
        public final Rules copy;
        public final Rules steal;

        TargetRules(ModConfigSpec.Builder b, boolean theft) {
            b.push("copy");
            copy = new Rules(b);
            b.pop();
            if (theft) {
                b.push("steal");
                steal = new Rules(b);
                b.pop();
            } else {
                steal = null;
            }
        }

        /**
         * Without steal lists the steal check passes at this level, so a steal under dragon_king
         * is limited only by the global lists.
         */
        boolean allows(ManasSkill skill, boolean stealing) {
            Rules rules = stealing ? steal : copy;
            return rules == null || rules.allows(skill);
        }
    }

    public static final class Scope {
        public final TargetRules players;
        public final TargetRules mobs;

        Scope(ModConfigSpec.Builder b, boolean theft) {
            b.push("players");
            players = new TargetRules(b, theft);
            b.pop();
            b.push("mobs");
            mobs = new TargetRules(b, theft);
            b.pop();
        }

        /**
         * A null source requires both the player and the mob lists to allow the skill. Otherwise
         * players are checked against the player lists and every other living entity against the
         * mob lists.
         */
        boolean allows(ManasSkill skill, LivingEntity source, boolean stealing) {
            return source == null
                    ? players.allows(skill, stealing) && mobs.allows(skill, stealing)
                    : (source instanceof Player ? players : mobs).allows(skill, stealing);
        }
    }

    /**
     * With no copier and no source, only the global scope applies, using both its player and mob
     * copy lists.
     */
    public static boolean canCopy(ManasSkill skill) { return allows(skill, null, null, false); }

    public static boolean canCopy(ManasSkill skill, String copier, LivingEntity source) {
        return allows(skill, copier, source, false);
    }

    /**
     * A null skill or a synthetic source is refused outright, and the global scope must allow the
     * skill before the copier's own scope is consulted.
     */
    public static boolean allows(ManasSkill skill, String copier, LivingEntity source, boolean stealing) {
        if (skill == null || (source != null && SyntheticBodySafety.isSynthetic(source))
                || !GLOBAL.allows(skill, source, stealing)) {
            return false;
        }
        // An unknown or null copier name has no individual scope, so the global decision stands.
        Scope individual = copier == null ? null : SKILLS.get(copier);
        return individual == null || individual.allows(skill, source, stealing);
    }

    private CopyRulesConfig() {
    }
}
