// Stand-in for Tensura's EvolutionRequirement: one weighted condition of a race evolution, with its progress.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public abstract class EvolutionRequirement {
    /** Progress towards the requirement; 1 or more means met. */
    public abstract float getProgress(ManasRaceInstance instance, LivingEntity entity);

    public abstract Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity);

    public boolean isMet(ManasRaceInstance instance, LivingEntity entity) { return getProgress(instance, entity) >= 1.0F; }
}
