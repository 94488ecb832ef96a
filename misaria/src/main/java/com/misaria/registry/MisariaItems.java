/*
 * Registers the four pieces of one armor set, all built by a single helper and differing only by
 * slot.
 */
package com.misaria.registry;

import com.misaria.feature.mushoku.item.BoundFightingArmorItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MisariaItems {
    public static final DeferredRegister.Items REGISTER = DeferredRegister.createItems("misaria");

    public static final DeferredItem<Item> IMMORTAL_ARMOR_HELMET = armor("immortal_armor_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<Item> IMMORTAL_ARMOR_CHESTPLATE =
            armor("immortal_armor_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<Item> IMMORTAL_ARMOR_LEGGINGS =
            armor("immortal_armor_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<Item> IMMORTAL_ARMOR_BOOTS = armor("immortal_armor_boots", ArmorItem.Type.BOOTS);

    /**
     * Registers a supplier, so each BoundFightingArmorItem is created when the registry fires
     * rather than at class load, each with its own fresh Item.Properties.
     */
    private static DeferredItem<Item> armor(String name, ArmorItem.Type type) {
        return REGISTER.register(name, () -> new BoundFightingArmorItem(type, new Item.Properties()));
    }

    private MisariaItems() {}
}
