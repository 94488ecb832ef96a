// Stand-in for the game's Position: something with double x, y, z.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
