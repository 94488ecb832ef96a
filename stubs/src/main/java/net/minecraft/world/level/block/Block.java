// Stand-in for the game's Block: a block type with its hardness and explosion resistance, one state per block.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    private static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();
    private final BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultBlockState = new BlockState(this);
        synchronized (BLOCK_STATE_REGISTRY) { BLOCK_STATE_REGISTRY.add(defaultBlockState); }
    }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        synchronized (BLOCK_STATE_REGISTRY) {
            int id = BLOCK_STATE_REGISTRY.indexOf(state);
            return Math.max(id, 0);
        }
    }

    public static BlockState stateById(int id) {
        synchronized (BLOCK_STATE_REGISTRY) {
            if (id >= 0 && id < BLOCK_STATE_REGISTRY.size()) return BLOCK_STATE_REGISTRY.get(id);
        }
        return Blocks.AIR.defaultBlockState();
    }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    @SuppressWarnings("unchecked")
    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.getResourceKey(this).flatMap(BuiltInRegistries.BLOCK::getHolder)
                .orElseThrow(() -> new IllegalStateException("Unregistered block " + this));
    }

    public String getRegisteredName() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "[unregistered]" : id.toString();
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    @Override public Item asItem() { return Item.byBlock(this); }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /**
     * Drops are not read from loot tables here: apart from the gravel-to-flint roll, any block
     * with a loot table gives one item of itself, whatever the tool. In the game, loot tables
     * decide, so stone gives cobblestone and nothing without a pickaxe.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (state.isAir() || !state.getBlock().hasLootTable()) return List.of();
        if (state.is(Blocks.GRAVEL)) {
            // Gravel drops flint by a chance that Fortune raises: 1/10, 1/7, 1/4, then always.
            int fortune = tool.isEmpty() ? 0 : EnchantmentHelper.getItemEnchantmentLevel(level.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE), tool);
            float[] chances = {0.1F, 1.0F / 7.0F, 0.25F, 1.0F};
            if (level.getRandom().nextFloat() < chances[Math.min(fortune, 3)]) return List.of(new ItemStack(Items.FLINT));
        }
        ItemStack stack = new ItemStack(state.getBlock());
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }

    /** The block's drops as item entities, offered to BlockDropsEvent (canceled = none); what is left is added to the level. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : getDrops(state, server, pos, blockEntity, entity, tool)) {
            if (stack.isEmpty()) continue;
            ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            item.setDefaultPickUpDelay();
            drops.add(item);
        }
        BlockDropsEvent event = NeoForge.EVENT_BUS.post(new BlockDropsEvent(server, pos, state, blockEntity, drops, entity, tool));
        if (event.isCanceled()) return;
        event.getDrops().forEach(level::addFreshEntity);
        ExperienceOrb.award(server, Vec3.atCenterOf(pos), event.getDroppedExperience());
    }

    /**
     * The item here always appears at the exact block centre, with no pickup delay and whatever
     * the doTileDrops game rule says. The game scatters it a little, sets the default pickup delay
     * and skips the drop when that rule is off.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        level.addFreshEntity(entity);
    }

    @Override public String toString() { return "Block{" + getRegisteredName() + "}"; }
}
