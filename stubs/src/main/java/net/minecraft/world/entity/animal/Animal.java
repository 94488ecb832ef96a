// Stand-in for the game's Animal: a breedable ageable mob.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    /**
     * Never counted down here, unlike the game's Animal, whose aiStep lowers it each tick.
     */
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public boolean isInLove() { return inLove > 0; }
    public void setInLoveTime(int ticks) { this.inLove = ticks; }
    public void resetLove() { this.inLove = 0; }
}
