// Stand-in for the game's RecipeSerializer: how a kind of recipe is read and sent.
package net.minecraft.world.item.crafting;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface RecipeSerializer<T extends Recipe<?>> {
    StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();
}
