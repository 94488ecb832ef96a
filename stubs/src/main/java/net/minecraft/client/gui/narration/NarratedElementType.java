// Stand-in for the game's NarratedElementType: the kinds of narration text.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
