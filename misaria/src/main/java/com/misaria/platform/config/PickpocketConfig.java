/*
 * Builds the NeoForge config spec that decides which items Pickpocket may not take. It has a
 * shared "pickpocket" section of banned item IDs and item tags, plus a players section and a mobs
 * section. Each of those has an enabled switch and its own extra bans. Everything is defined in
 * one builder inside the static block, so each section must be pushed and popped in order before
 * build() runs. isBanned(stack, playerTarget) combines the target's switch, the shared lists and
 * the target's lists, and validId checks each list entry.
 */
package com.misaria.platform.config;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class PickpocketConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_ITEMS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_ITEM_TAGS;
    /**
     * Both are created after the shared section is popped, so their sections sit at top level
     * beside "pickpocket" rather than inside it.
     */
    public static final TargetRules PLAYERS, MOBS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Shared Pickpocket ban lists for Adventurer and Fortune God, Kazuma.",
            "Additive to the existing misaria:theft_blacklist item tag and bound-armour protection.",
            "Save edits, then run /misaria reload. Shared bans below apply to both target types.").push("pickpocket");
        BANNED_ITEMS = b.comment("Item registry IDs that cannot be pickpocketed, e.g. minecraft:diamond or anothermod:protected_item.",
            "Matches the whole item type, regardless of stack size, enchantments or other components.",
            "Unknown valid IDs are harmless, allowing optional mods to be listed.").worldRestart()
            .defineListAllowEmpty("bannedItems", List.of(), () -> "minecraft:diamond", v -> validId(v, false));
        BANNED_ITEM_TAGS = b.comment("Item tag IDs whose members cannot be pickpocketed, e.g. minecraft:swords.",
            "An optional leading # is accepted, e.g. #minecraft:swords. Includes tags from mods and datapacks.",
            "Unknown/empty tags match nothing. Tag membership follows the server's loaded datapacks.").worldRestart()
            .defineListAllowEmpty("bannedItemTags", List.of(), () -> "minecraft:swords", v -> validId(v, true));
        // Without this pop, the players and mobs sections would nest under "pickpocket".
        b.pop();
        PLAYERS = new TargetRules(b, "players");
        MOBS = new TargetRules(b, "mobs");
        SPEC = b.build();
    }

    /**
     * Holds one target type's settings. The constructor must run while the shared builder is still
     * open, and it pushes and pops its own section.
     */
    public static final class TargetRules {
        public final ModConfigSpec.BooleanValue enabled, protectPetItems;
        public final ModConfigSpec.ConfigValue<List<? extends String>> bannedItems, bannedItemTags;

        private TargetRules(ModConfigSpec.Builder b, String section) {
            b.comment("Additional Pickpocket rules when stealing items from " + section + ". Shared bans still apply.").push(section);
            enabled = b.comment("Allow item Pickpocket against this target type; skill theft/copy is unaffected.").worldRestart().define("enabled", true);
            // Only the mobs section defines this value. For players it stays null, so callers must
            // know the target type before calling get().
            protectPetItems = section.equals("mobs") ? b.comment("Block item Pickpocket from tamed/owned creatures or any custom-named mob. Skill stealing/copying has a separate switch in skills/adventurer.toml.").worldRestart().define("protectTamedOrNamedPetsFromItemTheft", false) : null;
            bannedItems = b.comment("Additional exact item IDs blocked for this target type only, e.g. minecraft:diamond.").worldRestart()
                .defineListAllowEmpty("bannedItems", List.of(), () -> "minecraft:diamond", v -> validId(v, false));
            bannedItemTags = b.comment("Additional item tags blocked for this target type only, e.g. minecraft:swords; optional # accepted.").worldRestart()
                .defineListAllowEmpty("bannedItemTags", List.of(), () -> "minecraft:swords", v -> validId(v, true));
            b.pop();
        }
    }

    /**
     * An entry passes only if it is a String with a colon that parses as a ResourceLocation. For
     * tags, one leading # is removed first. For example, "#minecraft:swords" passes with tag=true
     * but fails with tag=false, and "diamond" fails because it has no colon.
     */
    public static boolean validId(Object value, boolean tag) {
        if (!(value instanceof String id)) return false;
        if (tag && id.startsWith("#")) id = id.substring(1);
        return id.contains(":") && ResourceLocation.tryParse(id) != null;
    }
    public static boolean isBanned(ItemStack stack) {
        return matches(stack, BANNED_ITEMS.get(), BANNED_ITEM_TAGS.get());
    }
    /**
     * When the target's switch is off, this returns true for every stack, empty or null included,
     * because the matches checks never run. Otherwise the shared bans are checked first, then the
     * target's own.
     */
    public static boolean isBanned(ItemStack stack, boolean playerTarget) {
        TargetRules rules = playerTarget ? PLAYERS : MOBS;
        return !rules.enabled.get() || isBanned(stack) || matches(stack, rules.bannedItems.get(), rules.bannedItemTags.get());
    }
    /**
     * Exact item IDs are checked before tags. An entry that fails to parse simply matches nothing,
     * because item.equals(null) is false and a null tag location is skipped.
     */
    private static boolean matches(ItemStack stack, List<? extends String> items, List<? extends String> tags) {
        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        for (String entry : items) if (item.equals(ResourceLocation.tryParse(entry))) return true;
        for (String entry : tags) {
            String id = entry.startsWith("#") ? entry.substring(1) : entry;
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl != null && stack.is(TagKey.create(Registries.ITEM, rl))) return true;
        }
        return false;
    }

    private PickpocketConfig() {}
}
