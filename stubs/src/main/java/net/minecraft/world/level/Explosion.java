// Stand-in for the game's Explosion: a blast at a point; breaks blocks whose resistance it overcomes (unless NONE).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final Level.ExplosionInteraction interaction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.interaction = interaction;
    }

    /**
     * Unlike the game, no entity is hurt or pushed, TRIGGER does nothing, and blocks are picked by
     * a plain sphere test with no random rays, so the result never varies.
     */
    public void explode() {
        if (level.isClientSide() || interaction == Level.ExplosionInteraction.NONE || interaction == Level.ExplosionInteraction.TRIGGER) return;
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist > radius) continue;
            BlockPos pos = center.offset(dx, dy, dz);
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0) continue;
            float power = radius * (1.0F - (float) (dist / radius)) * 1.3F;
            if ((state.getBlock().getExplosionResistance() + 0.3F) * 0.3F < power) toBlow.add(pos);
        }
        for (BlockPos pos : toBlow) level.destroyBlock(pos, true, source);
    }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public boolean isFire() { return fire; }

    public Entity getDirectSourceEntity() { return source; }

    public Level.ExplosionInteraction interaction() { return interaction; }

    public List<BlockPos> getToBlow() { return toBlow; }

    public void clearToBlow() { toBlow.clear(); }
}
