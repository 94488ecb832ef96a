// Stand-in for Tensura's Element: the element of a magic or damage source.
package io.github.manasmods.tensura.ability.magic;

public enum Element {
    NONE, EARTH, FLAME, WATER, WIND, LIGHTNING, DARKNESS, LIGHT, HOLY, SPACE, GRAVITY
}
