// Stand-in for Tensura's MagicCircleRenderer: renders magic circles (drawing does nothing here), in their colour.
package io.github.manasmods.tensura.client.entity.circle;

import io.github.manasmods.tensura.entity.magic.MagicCircle;
import software.bernie.geckolib.util.Color;

public class MagicCircleRenderer {
    /** The colour the circle is drawn with: its own colour. */
    public Color getRenderColor(MagicCircle circle, float partialTick, int packedLight) {
        int argb = circle.getColor();
        return Color.ofARGB(argb >>> 24, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
    }
}
