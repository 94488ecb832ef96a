// Stand-in for the game's BlockState: a placed block (this stand-in has no block properties, so one state per block).
package net.minecraft.world.level.block.state;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;

    public BlockState(Block owner) { this.owner = owner; }

    public Block getBlock() { return owner; }

    public Holder<Block> getBlockHolder() { return owner.builtInRegistryHolder(); }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }

    public boolean is(Holder<Block> block) { return block.value() == owner; }

    public Stream<TagKey<Block>> getTags() { return getBlockHolder().tags(); }

    public boolean isAir() { return owner.properties().isAir; }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.defaultDestroyTime(); }

    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

    /**
     * This always gives false here, for every block. In the game it is true for blocks that carry
     * a block entity, such as chests.
     */
    public boolean hasBlockEntity() { return false; }

    public FluidState getFluidState() { return owner.properties().liquid ? FluidState.SOURCE : FluidState.EMPTY; }

    public boolean liquid() { return owner.properties().liquid; }

    public boolean canBeReplaced() { return owner.properties().replaceable; }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    public boolean blocksMotion() { return owner.hasCollision() && !isAir(); }

    public boolean isSolid() { return blocksMotion(); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.hasCollision() && !isAir() ? Shapes.block() : Shapes.empty();
    }

    /**
     * Every non-air block gets a full-cube shape here, glass panes included. In the game the shape
     * depends on the block and its state.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return isAir() ? Shapes.empty() : Shapes.block(); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos) == Shapes.block();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos); }

    @Override public String toString() { return "Block{" + owner.getRegisteredName() + "}"; }
}
