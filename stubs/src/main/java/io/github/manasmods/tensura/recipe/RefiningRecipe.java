// Stand-in for Tensura's RefiningRecipe: counted ingredients refined into a result.
package io.github.manasmods.tensura.recipe;

import io.github.manasmods.tensura.recipe.input.RefiningRecipeInput;
import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class RefiningRecipe implements Recipe<RefiningRecipeInput> {
    /** One ingredient with the number of items of it the recipe takes. */
    public record CountedIngredient(Ingredient ingredient, int count) {}

    private final List<CountedIngredient> inputs;
    private final ItemStack result;

    public RefiningRecipe(List<CountedIngredient> inputs, ItemStack result) {
        this.inputs = List.copyOf(inputs);
        this.result = result;
    }

    public List<CountedIngredient> getInputs() { return inputs; }

    private static int available(Container container, Ingredient ingredient) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty() && ingredient.test(stack)) total += stack.getCount();
        }
        return total;
    }

    @Override
    public boolean matches(RefiningRecipeInput input, Level level) {
        for (CountedIngredient counted : inputs) {
            if (available(input.container(), counted.ingredient()) < counted.count()) return false;
        }
        return !inputs.isEmpty();
    }

    @Override
    public ItemStack assemble(RefiningRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }

    @Override
    public boolean canCraftInDimensions(int width, int height) { return true; }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    /** Takes the counted ingredients out of the container. */
    public void takeItemsFrom(Container container) {
        for (CountedIngredient counted : inputs) {
            int left = counted.count();
            for (int slot = 0; slot < container.getContainerSize() && left > 0; slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.isEmpty() || !counted.ingredient().test(stack)) continue;
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
                if (stack.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
            }
        }
        container.setChanged();
    }

    @Override
    public RecipeSerializer<?> getSerializer() { return null; }

    @Override
    public RecipeType<?> getType() { return TensuraRecipes.REFINING_TYPE.get(); }
}
