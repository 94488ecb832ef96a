/*
 * Client-only setup hook that queues TensuraCompatibility.auditClient through enqueueWork, so it
 * runs on the main client thread after setup rather than on a parallel loading thread. This pairs
 * with the common audit started in the mod constructor.
 */
package com.misaria.client;

import com.misaria.TensuraEvolved;
import com.misaria.compat.TensuraCompatibility;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = TensuraEvolved.MOD_ID, value = Dist.CLIENT)
public final class TensuraClientCompatibility {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(TensuraCompatibility::auditClient);
    }

    private TensuraClientCompatibility() {
    }
}
