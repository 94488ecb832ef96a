// Stand-in for the game's Enchantment: a data-driven enchantment with its name and level range.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Enchantment {
    private final Component description;
    private final int maxLevel;

    public Enchantment(Component description, int maxLevel) {
        this.description = description;
        this.maxLevel = maxLevel;
    }

    public Component description() { return description; }
    public int getMinLevel() { return 1; }
    public int getMaxLevel() { return maxLevel; }

    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        // No colour is applied here; the game's getFullname makes curses red and other
        // enchantments gray.
        MutableComponent name = enchantment.value().description().copy();
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }

    @Override public String toString() { return "Enchantment " + description.getString(); }
}
