// Stand-in for Tensura's TensuraParticleHelper: particle spawning helpers (particles do nothing here).
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraParticleHelper {
    private TensuraParticleHelper() {}

    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle) {}

    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle, double offset) {}

    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle, double offset, int count) {}

    public static void addServerAuraParticles(Entity entity, ParticleOptions particle, int count, double speed) {}

    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z) {}
}
