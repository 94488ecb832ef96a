// Stand-in for Lodestone's LodestoneParticleTypes: the library's world particle types.
package team.lodestar.lodestone.registry.common.particle;

import java.util.function.Supplier;

import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import team.lodestar.lodestone.systems.particle.world.type.LodestoneWorldParticleType;

public final class LodestoneParticleTypes {
    public static final Supplier<LodestoneWorldParticleType> WISP_PARTICLE = type("wisp");
    public static final Supplier<LodestoneWorldParticleType> STAR_PARTICLE = type("star");
    public static final Supplier<LodestoneWorldParticleType> SPARKLE_PARTICLE = type("sparkle");
    public static final Supplier<LodestoneWorldParticleType> SMOKE_PARTICLE = type("smoke");

    public static void registerParticleFactory(RegisterParticleProvidersEvent event) {
        for (Supplier<LodestoneWorldParticleType> type : java.util.List.of(WISP_PARTICLE, STAR_PARTICLE, SPARKLE_PARTICLE, SMOKE_PARTICLE)) {
            event.registerSpriteSet(type.get(), LodestoneWorldParticleType.Factory::new);
        }
    }

    /**
     * Builds the type at class load and puts it in no registry, unlike Lodestone, whose particle
     * types are registered entries.
     */
    private static Supplier<LodestoneWorldParticleType> type(String name) {
        LodestoneWorldParticleType type = new LodestoneWorldParticleType("lodestone:" + name);
        return () -> type;
    }

    private LodestoneParticleTypes() {
    }
}
