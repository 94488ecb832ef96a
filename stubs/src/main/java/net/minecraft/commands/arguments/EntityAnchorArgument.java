// Stand-in for the game's EntityAnchorArgument: which point of an entity (feet or eyes) to aim from or at.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES
    }
}
