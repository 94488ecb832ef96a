/*
 * Schedules the client compatibility audit at client setup.
 */
package com.misaria.platform.client;

import com.misaria.platform.compat.TensuraCompatibility;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Runs the client-only compatibility audit during client setup. */
@EventBusSubscriber(modid = "misaria", value = Dist.CLIENT)
public final class TensuraClientCompatibility {
    private TensuraClientCompatibility() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the audit to run on the main thread after the parallel setup work.
        event.enqueueWork(TensuraCompatibility::auditClient);
    }
}
