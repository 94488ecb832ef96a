// Stand-in for the game's Enchantments: keys of vanilla enchantments; bootstrap fills the enchantment registry with them.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");

    private Enchantments() {}

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    /** Registers the vanilla enchantments named above into the (global) enchantment registry. */
    public static void bootstrap(Registry<Enchantment> registry) {
        register(registry, PROTECTION, 4);
        register(registry, FORTUNE, 3);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        if (registry.containsKey(key)) return;
        Registry.register(registry, key, new Enchantment(Component.translatable(key.location().toLanguageKey("enchantment")), maxLevel));
    }
}
