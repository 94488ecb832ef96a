// Stand-in for the game's DeathMessageType: how a damage type's death message is built.
package net.minecraft.world.damagesource;

public enum DeathMessageType {
    DEFAULT, FALL_VARIANTS, INTENTIONAL_GAME_DESIGN
}
