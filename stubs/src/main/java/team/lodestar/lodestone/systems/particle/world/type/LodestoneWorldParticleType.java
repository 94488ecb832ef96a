// Stand-in for Lodestone's LodestoneWorldParticleType: a named world particle type, with the client factory of its particles.
package team.lodestar.lodestone.systems.particle.world.type;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleType;

import team.lodestar.lodestone.systems.particle.world.LodestoneWorldParticle;
import team.lodestar.lodestone.systems.particle.world.options.WorldParticleOptions;

public class LodestoneWorldParticleType extends ParticleType<WorldParticleOptions> {
    private final String name;

    public LodestoneWorldParticleType(String name) {
        super(false);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public record Factory(SpriteSet sprites) implements ParticleProvider<WorldParticleOptions> {
        @Override
        public Particle createParticle(WorldParticleOptions options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new LodestoneWorldParticle(level, options, sprites, x, y, z, xSpeed, ySpeed, zSpeed);
        }
    }
}
