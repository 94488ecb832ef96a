// Stand-in for Tensura's AspectualMagic: a Magic of one aspect (gravity, space, recovery...).
package io.github.manasmods.tensura.ability.magic.aspectual;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;

public class AspectualMagic extends Magic {
    public enum AspectualType {
        EARTH(Element.EARTH), FLAME(Element.FLAME), WATER(Element.WATER), WIND(Element.WIND), LIGHTNING(Element.LIGHTNING),
        DARKNESS(Element.DARKNESS), LIGHT(Element.LIGHT), SPACE(Element.SPACE), GRAVITY(Element.GRAVITY),
        RECOVERY(Element.NONE), BARRIER(Element.NONE), MISC(Element.NONE);

        private final Element element;

        AspectualType(Element element) { this.element = element; }

        public Element getElement() { return element; }
    }

    private final AspectualType aspectualType;

    public AspectualMagic(AspectualType type) {
        super(MagicType.ASPECTUAL);
        this.aspectualType = type;
    }

    public AspectualType getAspectualType() { return aspectualType; }

    @Override public int getMaxMastery() { return MAGIC_CONFIG.AspectualMagic.masteryHigh; }
}
