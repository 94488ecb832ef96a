// Stand-in for Tensura's BarrierEntity: a barrier placed by a skill.
package io.github.manasmods.tensura.entity.magic.barrier;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class BarrierEntity extends TensuraProjectile {
    private float height = 1.0F;
    private int tickEachHit;

    public BarrierEntity(EntityType<? extends BarrierEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public BarrierEntity(Level level, LivingEntity owner) {
        this(TensuraEntityTypes.BARRIER.get(), level);
        setOwner(owner);
    }

    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public int getTickEachHit() { return tickEachHit; }
    public void setTickEachHit(int tickEachHit) { this.tickEachHit = tickEachHit; }
}
