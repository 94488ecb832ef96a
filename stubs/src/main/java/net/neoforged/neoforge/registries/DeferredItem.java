// Stand-in for NeoForge's DeferredItem: a DeferredHolder for an item that is also an ItemLike.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceKey<Item> key) { super(key); }

    public static <T extends Item> DeferredItem<T> createItem(ResourceLocation key) {
        return new DeferredItem<>(ResourceKey.create(Registries.ITEM, key));
    }

    @Override
    public Item asItem() { return get(); }

    public ItemStack toStack() { return toStack(1); }

    /**
     * Unlike NeoForge, which starts from the item's default instance and throws on an empty one,
     * this builds the stack directly.
     */
    public ItemStack toStack(int count) { return new ItemStack(get(), count); }
}
