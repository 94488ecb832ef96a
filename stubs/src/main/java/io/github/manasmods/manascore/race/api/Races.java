// Stand-in for ManasCore's Races: an entity's current race.
package io.github.manasmods.manascore.race.api;

import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;

public interface Races {
    LivingEntity getOwner();
    Optional<ManasRaceInstance> getRace();
    boolean setRace(ManasRaceInstance instance, boolean evolution);
    default boolean setRace(ManasRace race) { return setRace(race.createDefaultInstance(), false); }
    void markDirty();
}
