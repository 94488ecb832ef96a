// Stand-in for Tensura's TensuraHumanoidEntity: the base of its tamable humanoid mobs, with an inventory.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class TensuraHumanoidEntity extends TamableAnimal {
    /** Inventory slots: 0-3 head, chest, legs, feet; 4 main hand; 5 off hand; the rest carried items. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    public SimpleContainer inventory = new SimpleContainer(12);

    protected TensuraHumanoidEntity(EntityType<? extends TensuraHumanoidEntity> type, Level level) {
        super(type, level);
    }

    /** Puts the equipment slots of the inventory on the body. */
    public void updateContainerEquipment() {
        for (int i = 0; i < SLOTS.length; i++) setItemSlot(SLOTS[i], inventory.getItem(i));
    }

    /** What happens when a player interacts to reach this humanoid's inventory: only its owner may. */
    public InteractionResult getInventoryInteraction(Player player, InteractionHand hand) {
        if (!isOwnedBy(player)) return InteractionResult.PASS;
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    protected static int inventorySlotOf(EquipmentSlot slot) {
        for (int i = 0; i < SLOTS.length; i++) if (SLOTS[i] == slot) return i;
        return -1;
    }

    protected void setInventoryEquipment(EquipmentSlot slot, ItemStack stack) {
        int index = inventorySlotOf(slot);
        if (index >= 0) inventory.setItem(index, stack);
        setItemSlot(slot, stack);
    }
}
