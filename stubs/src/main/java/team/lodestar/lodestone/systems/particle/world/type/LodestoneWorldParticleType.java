// Stand-in for Lodestone's LodestoneWorldParticleType: a named world particle type.
package team.lodestar.lodestone.systems.particle.world.type;

public class LodestoneWorldParticleType {
    private final String name;

    public LodestoneWorldParticleType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
