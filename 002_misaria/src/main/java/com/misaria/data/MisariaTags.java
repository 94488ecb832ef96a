/*
 * Declares the tag keys the addon looks up in the item, entity type, block, skill and race
 * registries. Most live in the misaria namespace through id, while the boss tag uses the shared c
 * namespace. The skill tags are bound to the registry key that ManasCore's SkillAPI reports.
 */
package com.misaria.data;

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

public final class MisariaTags {
    public static final TagKey<Item> FENCER_WEAPONS =
        TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("misaria", "fencer_weapons"));
    /**
     * The c namespace is the cross-mod common tag convention, so any mod can add its bosses to
     * this tag.
     */
    public static final TagKey<EntityType<?>> BOSSES =
        TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));
    /**
     * Skill tags use ManasCore's skill registry key instead of a vanilla registry, so they match
     * only ManasSkill entries.
     */
    public static final TagKey<ManasSkill> NO_OVERCHARGE =
        TagKey.create(SkillAPI.getSkillRegistryKey(), id("no_overcharge"));
    public static final TagKey<ManasSkill> MUSHOKU_MAGIC =
        TagKey.create(SkillAPI.getSkillRegistryKey(), id("mushoku_magic"));
    public static final TagKey<ManasSkill> EVOLUTION_PRECURSORS =
        TagKey.create(SkillAPI.getSkillRegistryKey(), id("evolution_precursors"));
    /**
     * Bound to ManasCore's race registry key rather than to a vanilla registry.
     */
    public static final TagKey<ManasRace> DEMON_DRAGON_ENTRY_RACES =
        TagKey.create(RaceRegistry.KEY, id("demon_dragon_entry_races"));
    public static final TagKey<Block> ALMIGHTY_PULL_BLOCKS =
        TagKey.create(Registries.BLOCK, id("almighty_pull_blocks"));

    /**
     * Builds misaria-namespaced ids; FENCER_WEAPONS spells out the same namespace directly instead
     * of calling this.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    private MisariaTags() {}
}
