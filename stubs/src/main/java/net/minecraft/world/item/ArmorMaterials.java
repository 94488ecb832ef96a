// Stand-in for the game's ArmorMaterials: the vanilla armour materials the mod names, registered as holders.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public final class ArmorMaterials {
    public static final Holder<ArmorMaterial> GOLD = register("gold", defense(1, 3, 5, 2, 7), 25, 0.0F, 0.0F);

    private ArmorMaterials() {}

    private static Map<ArmorItem.Type, Integer> defense(int boots, int leggings, int chestplate, int helmet, int body) {
        Map<ArmorItem.Type, Integer> map = new EnumMap<>(ArmorItem.Type.class);
        map.put(ArmorItem.Type.BOOTS, boots);
        map.put(ArmorItem.Type.LEGGINGS, leggings);
        map.put(ArmorItem.Type.CHESTPLATE, chestplate);
        map.put(ArmorItem.Type.HELMET, helmet);
        map.put(ArmorItem.Type.BODY, body);
        return map;
    }

    private static Holder<ArmorMaterial> register(String name, Map<ArmorItem.Type, Integer> defense, int enchantmentValue,
                                                  float toughness, float knockbackResistance) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Any material made here gets the gold equip sound and an empty repair ingredient; the
        // game's gold armour is repaired with gold ingots.
        ArmorMaterial material = new ArmorMaterial(defense, enchantmentValue, SoundEvents.ARMOR_EQUIP_GOLD, () -> Ingredient.EMPTY,
                List.of(new ArmorMaterial.Layer(id)), toughness, knockbackResistance);
        return Registry.registerForHolder(BuiltInRegistries.ARMOR_MATERIAL, id, material);
    }
}
