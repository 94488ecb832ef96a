// Stand-in for the game's Unbreakable: the item component that stops damage.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record Unbreakable(boolean showInTooltip) {
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (!showInTooltip) tag.putBoolean("show_in_tooltip", false);
        return tag;
    }

    public static Unbreakable load(Tag tag) {
        CompoundTag c = (CompoundTag) tag;
        return new Unbreakable(!c.contains("show_in_tooltip") || c.getBoolean("show_in_tooltip"));
    }
}
