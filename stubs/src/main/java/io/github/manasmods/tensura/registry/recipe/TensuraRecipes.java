// Stand-in for Tensura's TensuraRecipes: its recipe types, registered in the game's recipe type registry.
package io.github.manasmods.tensura.registry.recipe;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.recipe.RefiningRecipe;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

public final class TensuraRecipes {
    private TensuraRecipes() {}

    public static final RegistrySupplier<RecipeType<RefiningRecipe>> REFINING_TYPE = registerType("refining");

    private static <T extends net.minecraft.world.item.crafting.Recipe<?>> RegistrySupplier<RecipeType<T>> registerType(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        RecipeType<T> type = RecipeType.simple(id);
        Registry.register(BuiltInRegistries.RECIPE_TYPE, id, type);
        return RegistrySupplier.of(id, () -> type);
    }

    /** Loads this class, so every recipe type above is registered. */
    public static void init() {}
}
