/*
 * Empties everything an entity carries before resurrection restores it, and reports whether that
 * succeeded. Equipment slots are cleared first, then a Tensura humanoid's own inventory, then
 * every slot of the entity's item handler capability. The handler slots are then checked a second
 * time. Any runtime exception is logged and turned into false.
 */
package com.misaria.shared.inventory;

import com.mojang.logging.LogUtils;

import io.github.manasmods.tensura.entity.template.TensuraHumanoidEntity;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class ResurrectionInventorySafety {
    public static boolean clearRestoredInventory(LivingEntity entity) {
        try {
            for (EquipmentSlot slot : EquipmentSlot.values()) entity.setItemSlot(slot, ItemStack.EMPTY);
            if (entity instanceof TensuraHumanoidEntity humanoid && humanoid.inventory != null) {
                humanoid.inventory.clearContent();
            }
            IItemHandler handler =
                    Capabilities.ItemHandler.ENTITY.getCapability(entity, null);
            // Modifiable handlers are overwritten slot by slot. Others can only be emptied by
            // extracting each slot's full count, which the handler may partly refuse.
            if (handler != null) for (int slot=0; slot<handler.getSlots(); slot++) {
                if (handler instanceof IItemHandlerModifiable editable)
                    editable.setStackInSlot(slot, ItemStack.EMPTY);
                else if (!handler.getStackInSlot(slot).isEmpty())
                    handler.extractItem(slot, handler.getStackInSlot(slot).getCount(), false);
            }
            // This second pass catches such refusals: one non-empty handler slot makes the result
            // false. Equipment and humanoid inventory are not rechecked.
            if (handler != null) {
                for (int slot=0; slot<handler.getSlots(); slot++)
                    if (!handler.getStackInSlot(slot).isEmpty()) return false;
            }
            return true;
        } catch (RuntimeException ex) {
            LogUtils.getLogger().warn("Refusing unsafe resurrection inventory for {}", entity.getType(), ex);
            return false;
        }
    }

    private ResurrectionInventorySafety() {}
}
