// Stand-in for NeoForge's ItemEvent: an event about one item entity.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class ItemEvent extends EntityEvent {
    protected ItemEvent(ItemEntity itemEntity) { super(itemEntity); }

    @Override
    public ItemEntity getEntity() { return (ItemEntity) super.getEntity(); }
}
