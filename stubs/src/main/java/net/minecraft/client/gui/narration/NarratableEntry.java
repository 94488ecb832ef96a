// Stand-in for the game's NarratableEntry: a GUI element that the narrator can describe.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    default void updateNarration(NarrationElementOutput output) {
    }
}
