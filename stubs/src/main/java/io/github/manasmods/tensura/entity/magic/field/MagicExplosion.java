// Stand-in for Tensura's MagicExplosion: an explosion entity of a magic.
package io.github.manasmods.tensura.entity.magic.field;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class MagicExplosion extends TensuraProjectile {
    private boolean visualOnly;
    private boolean limitedGriefing;
    private float visualSize = 1.0F;

    public MagicExplosion(EntityType<? extends MagicExplosion> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public MagicExplosion(Level level, LivingEntity owner) {
        this(TensuraEntityTypes.MAGIC_EXPLOSION.get(), level);
        setOwner(owner);
    }

    public boolean isVisualOnly() { return visualOnly; }
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    public boolean isLimitedGriefing() { return limitedGriefing; }
    public void setLimitedGriefing(boolean limitedGriefing) { this.limitedGriefing = limitedGriefing; }
    public float getVisualSize() { return visualSize; }
    public void setVisualSize(float visualSize) { this.visualSize = visualSize; }
}
