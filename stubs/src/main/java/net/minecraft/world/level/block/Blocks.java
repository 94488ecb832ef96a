// Stand-in for the game's Blocks: the vanilla blocks the mod names, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().air());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block GRASS_BLOCK = register("grass_block", BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block DIRT = register("dirt", BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block COARSE_DIRT = register("coarse_dirt", BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block ROOTED_DIRT = register("rooted_dirt", BlockBehaviour.Properties.of().strength(0.5F));
    /**
     * Sand, red sand and gravel are plain Blocks in this stub, so nothing makes them fall; in the
     * game they are falling blocks that drop when left unsupported.
     */
    public static final Block SAND = register("sand", BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block RED_SAND = register("red_sand", BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block GRAVEL = register("gravel", BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block GLASS = register("glass", BlockBehaviour.Properties.of().strength(0.3F).noOcclusion());
    public static final Block GLASS_PANE = register("glass_pane", BlockBehaviour.Properties.of().strength(0.3F).noOcclusion());
    public static final Block IRON_ORE = register("iron_ore", BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F));

    private Blocks() {}

    public static Block register(String id, BlockBehaviour.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, id, new Block(properties));
    }
}
