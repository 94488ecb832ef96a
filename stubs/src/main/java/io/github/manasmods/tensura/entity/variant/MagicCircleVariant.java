// Stand-in for Tensura's MagicCircleVariant: the looks a magic circle can take, each with its colour.
package io.github.manasmods.tensura.entity.variant;

public enum MagicCircleVariant {
    MISC(0xFFB0B0FF),
    BARRIER(0xFF80D0FF),
    DARK(0xFF502070),
    EARTH(0xFF8B6B3A),
    EXPLOSION(0xFFFF5020),
    FIRE(0xFFFF7A20),
    GRAVITY(0xFF9040E0),
    HOLY(0xFFFFF0A0),
    LIGHT(0xFFFFFFD0),
    LIGHTNING(0xFFF0F040),
    RECOVERY(0xFF60F080),
    SPACE(0xFF4060FF),
    WATER(0xFF3090FF),
    WIND(0xFFA0FFD0);

    private final int color;

    MagicCircleVariant(int color) { this.color = color; }

    /** The ARGB colour of this variant. */
    public int getColor() { return color; }
}
