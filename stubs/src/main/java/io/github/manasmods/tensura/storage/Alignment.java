// Stand-in for Tensura's Alignment: the side a race belongs to.
package io.github.manasmods.tensura.storage;

public enum Alignment { HUMAN, MONSTER, MAJIN, DIVINE, NEUTRAL }
