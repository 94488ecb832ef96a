// Stand-in for Lodestone's client setup: registers the factories of its world particle types when the loader asks for particle providers.
package team.lodestar.lodestone.events;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import team.lodestar.lodestone.registry.common.particle.LodestoneParticleTypes;

@EventBusSubscriber(modid = "lodestone", value = Dist.CLIENT)
public final class LodestoneClientEvents {
    @SubscribeEvent
    public static void registerParticleFactories(RegisterParticleProvidersEvent event) {
        LodestoneParticleTypes.registerParticleFactory(event);
    }

    private LodestoneClientEvents() {
    }
}
