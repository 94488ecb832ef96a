/*
 * Binds each of the two gravity entity types to the constructor of its renderer while the client
 * registers entity renderers.
 */
package com.misaria.platform.client;

import com.misaria.feature.gravity.client.GravityBoulderRenderer;
import com.misaria.feature.gravity.client.GravitySphereRenderer;
import com.misaria.registry.MisariaEntities;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registers the client renderers for the mod's entities.
 */
@EventBusSubscriber(modid = "misaria", value = Dist.CLIENT)
public final class MisariaEntityRenderers {
    private MisariaEntityRenderers() {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast lets the registered type go to the generic registration call
        // without matching type parameters.
        event.registerEntityRenderer((EntityType) MisariaEntities.GRAVITY_SPHERE.get(),
                GravitySphereRenderer::new);
        event.registerEntityRenderer((EntityType) MisariaEntities.GRAVITY_BOULDER.get(),
                GravityBoulderRenderer::new);
    }
}
