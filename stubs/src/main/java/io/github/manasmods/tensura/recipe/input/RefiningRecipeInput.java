// Stand-in for Tensura's RefiningRecipeInput: the items put into a refining.
package io.github.manasmods.tensura.recipe.input;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

public class RefiningRecipeInput implements RecipeInput {
    private final Container container;

    public RefiningRecipeInput(Container container) {
        this.container = container;
    }

    public Container container() { return container; }

    @Override
    public ItemStack getItem(int index) { return container.getItem(index); }

    @Override
    public int size() { return container.getContainerSize(); }
}
