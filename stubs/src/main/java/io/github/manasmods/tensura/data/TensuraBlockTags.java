// Stand-in for Tensura's TensuraBlockTags: its block tag keys.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class TensuraBlockTags {
    private TensuraBlockTags() {}

    public static final TagKey<Block> SKILL_UNBREAKABLE = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("tensura", "skill_unbreakable"));
    public static final TagKey<Block> LABYRINTH_BLOCKS = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("tensura", "labyrinth_blocks"));
}
