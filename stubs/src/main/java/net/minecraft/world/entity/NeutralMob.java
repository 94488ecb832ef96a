// Stand-in for the game's NeutralMob: a mob that stays angry at an attacker for a while.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();
    void setRemainingPersistentAngerTime(int ticks);
    UUID getPersistentAngerTarget();
    void setPersistentAngerTarget(UUID target);
    void startPersistentAngerTimer();

    default boolean isAngry() { return getRemainingPersistentAngerTime() > 0; }
    default boolean isAngryAt(LivingEntity entity) { return entity.getUUID().equals(getPersistentAngerTarget()); }
    default void stopBeingAngry() {
        setPersistentAngerTarget(null);
        setRemainingPersistentAngerTime(0);
    }
}
