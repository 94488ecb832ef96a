// Stand-in for Lodestone's WorldParticleOptions: the settings a world particle is spawned with.
package team.lodestar.lodestone.systems.particle.world.options;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

import team.lodestar.lodestone.systems.particle.data.GenericParticleData;
import team.lodestar.lodestone.systems.particle.data.color.ColorParticleData;
import team.lodestar.lodestone.systems.particle.world.type.LodestoneWorldParticleType;

public class WorldParticleOptions implements ParticleOptions {
    public final LodestoneWorldParticleType type;
    public ColorParticleData colorData;
    public GenericParticleData scaleData;
    public GenericParticleData transparencyData;
    public int lifetime = 20;
    public boolean noClip;

    public WorldParticleOptions(LodestoneWorldParticleType type) {
        this.type = type;
    }

    @Override
    public ParticleType<?> getType() {
        return type;
    }
}
