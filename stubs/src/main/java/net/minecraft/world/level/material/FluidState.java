// Stand-in for the game's FluidState: the fluid in a block space (here: empty, or a source of a liquid block).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState SOURCE = new FluidState(true);
    private final boolean source;

    private FluidState(boolean source) { this.source = source; }

    public boolean isEmpty() { return !source; }

    public boolean isSource() { return source; }
}
