// Stand-in for Tensura's RequestNamingMenuPacket: the request to open the naming menu for a target.
package io.github.manasmods.tensura.network.c2s;

public record RequestNamingMenuPacket(int targetId, NamingType namingType) {
    /** Whom the name is given to. */
    public enum NamingType { SUBORDINATE, SELF }
}
