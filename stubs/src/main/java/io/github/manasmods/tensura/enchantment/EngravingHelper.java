// Stand-in for Tensura's EngravingHelper: raises engravings (enchantments) on a stack.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class EngravingHelper {
    private EngravingHelper() {}

    /** Raises the engraving on the stack by the given number of levels. */
    public static void increaseEngraving(Player player, ItemStack stack, Holder<Enchantment> engraving, int levels) {
        int current = EnchantmentHelper.getItemEnchantmentLevel(engraving, stack);
        stack.enchant(engraving, current + levels);
    }
}
