// Stand-in for Tensura's DisintegrationEntity: the holy column of the Disintegration magic.
package io.github.manasmods.tensura.entity.magic.barrier;

import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class DisintegrationEntity extends BarrierEntity {
    public DisintegrationEntity(EntityType<? extends DisintegrationEntity> type, Level level) {
        super(type, level);
    }

    public DisintegrationEntity(Level level, LivingEntity owner) {
        this(TensuraEntityTypes.DISINTEGRATION.get(), level);
        setOwner(owner);
    }
}
