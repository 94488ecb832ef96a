/*
 * Builds tag keys for items, entity types, skills, races and blocks. The keys are only names;
 * which entries belong to each tag comes from the game's data-driven tag files. Most keys use the
 * "misaria" namespace through the local id helper.
 */
package com.misaria.registry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Static-only holder of tag keys; the private constructor at the end blocks instances.
 */
public final class MisariaTags {
    public static final TagKey<Item> FENCER_WEAPONS =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("misaria", "fencer_weapons"));

    public static final TagKey<Item> THEFT_BLACKLIST =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("misaria", "theft_blacklist"));

    /**
     * This tag uses the shared "c" namespace rather than "misaria", so entries added by other
     * mods to that tag also count.
     */
    public static final TagKey<EntityType<?>> BOSSES =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));

    /**
     * Skill tags are keyed against the registry key returned by the skill API, so they can only be
     * checked against skill entries of that registry.
     */
    public static final TagKey<ManasSkill> NO_OVERCHARGE =
            TagKey.create(SkillAPI.getSkillRegistryKey(), id("no_overcharge"));

    public static final TagKey<ManasSkill> MUSHOKU_MAGIC =
            TagKey.create(SkillAPI.getSkillRegistryKey(), id("mushoku_magic"));
    public static final TagKey<ManasSkill> EVOLUTION_PRECURSORS =
            TagKey.create(SkillAPI.getSkillRegistryKey(), id("evolution_precursors"));

    /**
     * Race tags use the race registry's key instead of the skill key.
     */
    public static final TagKey<ManasRace> DEMON_DRAGON_ENTRY_RACES =
            TagKey.create(RaceRegistry.KEY, id("demon_dragon_entry_races"));

    public static final TagKey<Block> PLANETARY_DEVASTATION_BLOCKS =
            TagKey.create(Registries.BLOCK, id("planetary_devastation_blocks"));
    /**
     * A second tag next to PLANETARY_DEVASTATION_BLOCKS, so the two block sets are filled in
     * separately.
     */
    public static final TagKey<Block> PLANETARY_DEVASTATION_EXCLUDED_BLOCKS =
            TagKey.create(Registries.BLOCK, id("planetary_devastation_excluded_blocks"));
    public static final TagKey<Block> HOLY_DISINTEGRATION_EXCLUDED_BLOCKS =
            TagKey.create(Registries.BLOCK, id("holy_disintegration_excluded_blocks"));

    /**
     * Shortcut for an id in the "misaria" namespace; BOSSES and the two item tags build their ids
     * without it.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    private MisariaTags() {
    }
}
