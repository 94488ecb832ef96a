/*
 * Registers two particle providers that share one drifting, translucent, animated marker particle
 * and differ only in the RGB tint passed to each. The provider receives the spawn position and
 * velocity and builds a Marker. The Marker then advances its sprite frame as it ages.
 */
package com.misaria.platform.client;

import com.misaria.registry.MisariaParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** Client providers for the soul marker particles. */
@EventBusSubscriber(modid = "misaria", value = Dist.CLIENT)
public final class SoulMarkerParticles {
    @SubscribeEvent
    public static void register(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet((ParticleType) MisariaParticles.SOUL_AFFORDABLE.get(),
                sprites -> new Provider(sprites, 0.25f, 0.72f, 1.0f));
        event.registerSpriteSet((ParticleType) MisariaParticles.SOUL_UNAFFORDABLE.get(),
                sprites -> new Provider(sprites, 1.0f, 0.16f, 0.12f));
    }

    private SoulMarkerParticles() {
    }

    private static final class Marker extends TextureSheetParticle {
        private final SpriteSet sprites;

        private Marker(ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz, SpriteSet sprites,
                float red, float green, float blue) {
            // Incoming velocity is scaled by 0.08, and the vertical part is floored at 0.006 so
            // that a zero or downward dy still starts slightly upward. Example: dy 0 becomes
            // 0.006.
            super(level, x, y, z, dx * 0.08, Math.max(0.006, dy * 0.08), dz * 0.08);
            this.sprites = sprites;
            // Negative gravity makes the marker keep floating upward, while friction 0.92 slows
            // its motion each tick. It lives 18 ticks.
            this.gravity = -0.01f;
            this.friction = 0.92f;
            this.lifetime = 18;
            this.quadSize = 0.38f;
            setColor(red, green, blue);
            setAlpha(0.92f);
            // setSpriteFromAge picks the frame from age relative to lifetime, so the animation
            // spans the whole life.
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // The frame is updated only while the particle has not been removed by the base tick.
            if (!removed) {
                setSpriteFromAge(sprites);
            }
        }

        @Override
        public ParticleRenderType getRenderType() {
            // The translucent sheet is needed for the 0.92 alpha to blend.
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    private record Provider(SpriteSet sprites, float red, float green, float blue)
            implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double dx, double dy, double dz) {
            return new Marker(level, x, y, z, dx, dy, dz, sprites, red, green, blue);
        }
    }
}
