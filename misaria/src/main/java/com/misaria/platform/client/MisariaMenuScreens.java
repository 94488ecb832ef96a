/*
 * Pairs each of three registered menu types with the client screen to build for it. When a menu of
 * that type is opened on the client, the matching lambda creates the screen from the menu, the
 * player inventory and the title.
 */
package com.misaria.platform.client;

import com.misaria.feature.konosuba.client.FortuneStatusScreen;
import com.misaria.feature.konosuba.menu.FortuneStatusMenu;
import com.misaria.feature.mushoku.adaptation.client.AdaptationRegistryScreen;
import com.misaria.feature.mushoku.adaptation.menu.AdaptationRegistryMenu;
import com.misaria.feature.voidstorage.client.VoidCallScreen;
import com.misaria.feature.voidstorage.menu.VoidCallMenu;
import com.misaria.registry.MisariaMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "misaria", value = Dist.CLIENT)
public final class MisariaMenuScreens {
    private MisariaMenuScreens() {
    }

    @SubscribeEvent
    public static void register(RegisterMenuScreensEvent event) {
        // Each explicit type argument pair ties the menu class to its screen class, so the factory
        // lambda's parameters are typed to that menu.
        event.<FortuneStatusMenu, FortuneStatusScreen>register(
                MisariaMenus.FORTUNE_STATUS.get(),
                (menu, inv, title) -> new FortuneStatusScreen(menu, inv, title));
        event.<AdaptationRegistryMenu, AdaptationRegistryScreen>register(
                MisariaMenus.ADAPTATION_REGISTRY.get(),
                (menu, inv, title) -> new AdaptationRegistryScreen(menu, inv, title));
        event.<VoidCallMenu, VoidCallScreen>register(
                MisariaMenus.VOID_CALL.get(),
                (menu, inv, title) -> new VoidCallScreen(menu, inv, title));
    }
}
