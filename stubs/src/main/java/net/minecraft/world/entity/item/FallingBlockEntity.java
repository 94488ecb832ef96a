// Stand-in for the game's FallingBlockEntity: a block falling as an entity until it lands.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    private boolean cancelDrop;
    private boolean hurtEntities;
    private int fallDamageMax = 40;
    private float fallDamagePerDistance;
    public CompoundTag blockData;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        setDeltaMovement(0.0, 0.0, 0.0);
        xo = x; yo = y; zo = z;
    }

    /** Turns the block at the position into a falling entity: the block is cleared and the entity added. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        // Always leaves air; the game leaves the block's fluid, such as water from a waterlogged
        // block.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.addFreshEntity(entity);
        return entity;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public BlockState getBlockState() { return blockState; }
    public void setHurtsEntities(float perDistance, int max) { this.hurtEntities = true; this.fallDamagePerDistance = perDistance; this.fallDamageMax = max; }
    public void disableDrop() { this.cancelDrop = true; }
    public BlockPos getStartPos() { return BlockPos.containing(xo, yo, zo); }

    /** Plain falling: gravity until the block below is solid, then the block is placed (or dropped). */
    @Override
    public void tick() {
        if (blockState.isAir()) { discard(); return; }
        super.tick();
        time++;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        setPos(position().add(getDeltaMovement()));
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (level().isClientSide) return;
        BlockPos pos = blockPosition();
        // Lands on any non-air block below, with no collision; the game lands when its collision
        // move puts it on the ground.
        boolean landed = getDeltaMovement().y <= 0.0 && !level().getBlockState(pos.below()).isAir();
        if (landed) {
            setOnGround(true);
            if (level().getBlockState(pos).canBeReplaced() && mayPlace(pos)) level().setBlock(pos, blockState, Block.UPDATE_ALL);
            else if (dropItem && !cancelDrop) spawnAtLocation(new net.minecraft.world.item.ItemStack(blockState.getBlock()));
            discard();
        } else if (time > 600 || pos.getY() < level().getMinBuildHeight()) {
            if (dropItem && !cancelDrop) spawnAtLocation(new net.minecraft.world.item.ItemStack(blockState.getBlock()));
            discard();
        }
    }

    /** BlockEvent.EntityPlaceEvent for the landing spot; canceled = the block is not placed (dropped as an item instead). */
    private boolean mayPlace(BlockPos pos) {
        BlockSnapshot snapshot = BlockSnapshot.create(level().dimension(), level(), pos);
        return !NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, level().getBlockState(pos.below()), this)).isCanceled();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // A numeric state id here; the game saves a "BlockState" compound.
        tag.putInt("BlockStateId", Block.getId(blockState));
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
        tag.putBoolean("HurtEntities", hurtEntities);
        tag.putFloat("FallHurtAmount", fallDamagePerDistance);
        tag.putInt("FallHurtMax", fallDamageMax);
        if (blockData != null) tag.put("TileEntityData", blockData);
        tag.putBoolean("CancelDrop", cancelDrop);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        blockState = Block.stateById(tag.getInt("BlockStateId"));
        time = tag.getInt("Time");
        hurtEntities = tag.getBoolean("HurtEntities");
        fallDamagePerDistance = tag.getFloat("FallHurtAmount");
        fallDamageMax = tag.getInt("FallHurtMax");
        if (tag.contains("DropItem", 99)) dropItem = tag.getBoolean("DropItem");
        if (tag.contains("TileEntityData", 10)) blockData = tag.getCompound("TileEntityData").copy();
        cancelDrop = tag.getBoolean("CancelDrop");
    }
}
