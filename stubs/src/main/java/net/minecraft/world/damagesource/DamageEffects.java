// Stand-in for the game's DamageEffects: the hurt sound kind of a damage type.
package net.minecraft.world.damagesource;

public enum DamageEffects {
    HURT, THORNS, DROWNING, BURNING, POKING, FREEZING
}
