// Stand-in for Tensura's TensuraMobDropItems: its mob drop items, registered in the game's item registry.
package io.github.manasmods.tensura.registry.item;

import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class TensuraMobDropItems {
    private TensuraMobDropItems() {}

    public static final RegistrySupplier<Item> DAEMON_ESSENCE = register("daemon_essence");
    public static final RegistrySupplier<Item> DRAGON_ESSENCE = register("dragon_essence");

    private static RegistrySupplier<Item> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        Item item = Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
        return RegistrySupplier.of(id, () -> item);
    }

    /** Loads this class, so every item above is registered. */
    public static void init() {}
}
