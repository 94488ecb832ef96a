// Stand-in for the game's ItemEntity: an item stack lying in the level, with pickup delay and age.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    private UUID target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public int getAge() { return age; }
    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }
    public void setNoPickUpDelay() { this.pickupDelay = 0; }
    public void setNeverPickUp() { this.pickupDelay = 32767; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setThrower(Entity entity) { this.thrower = entity == null ? null : entity.getUUID(); }
    public UUID getThrowerUUID() { return thrower; }
    public void setTarget(UUID target) { this.target = target; }
    public UUID getTargetUUID() { return target; }
    public void setExtendedLifetime() { this.age = -6000; }
    public void makeFakeItem() { setNeverPickUp(); this.age = lifespan - 1; }

    /** A player touches this item: ItemEntityPickupEvent.Pre decides (DEFAULT = no pickup delay and no other target), then Post. */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide || item.isEmpty()) return;
        TriState canPickup = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this)).canPickup();
        if (canPickup.isFalse() || isRemoved()) return;
        if (!canPickup.isTrue() && (pickupDelay != 0 || target != null && !target.equals(player.getUUID()))) return;
        ItemStack original = item.copy();
        // No take animation, pickup stat or item-pickup callback here, unlike the game's
        // playerTouch.
        if (!player.getInventory().add(item)) return;
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
        if (item.isEmpty()) discard();
    }

    @Override
    public void tick() {
        if (item.isEmpty()) { discard(); return; }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        setPos(position().add(getDeltaMovement()));
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (age != -32768) age++;
        // No expire event and no merging with nearby items, unlike the game, where the expire
        // event can extend the lifespan.
        if (!level().isClientSide && age >= lifespan) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // No "Health" is saved or read here, unlike the game's item entity.
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        item = tag.contains("Item", 10) ? ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
        if (item.isEmpty()) discard();
    }
}
