// Stand-in for Tensura's TensuraEnchantments: the keys of its enchantments (engravings).
package io.github.manasmods.tensura.enchantment;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

public final class TensuraEnchantments {
    private TensuraEnchantments() {}

    public static final ResourceKey<Enchantment> TSUKUMOGAMI = key("tsukumogami");
    public static final ResourceKey<Enchantment> TRANSCENDENCE = key("transcendence");
    public static final ResourceKey<Enchantment> STURDY = key("sturdy");
    public static final ResourceKey<Enchantment> VIGOR = key("vigor");
    public static final ResourceKey<Enchantment> VITALITY = key("vitality");
    public static final ResourceKey<Enchantment> MAGIC_PROTECTION = key("magic_protection");

    static {
        // In the game these engravings come from Tensura's data; here they are registered with the keys.
        Registry<Enchantment> registry = Registry.lookupRegistryOrThrow(Registries.ENCHANTMENT);
        for (ResourceKey<Enchantment> key : List.of(TSUKUMOGAMI, TRANSCENDENCE, STURDY, VIGOR, VITALITY, MAGIC_PROTECTION)) {
            if (!registry.containsKey(key)) {
                Registry.register(registry, key, new Enchantment(Component.translatable("enchantment.tensura." + key.location().getPath()), 5));
            }
        }
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
