/*
 * Registers three menu types through IMenuTypeExtension.create, so each client-side menu is built
 * from a buffer of extra data the server sends when the menu opens.
 */
package com.misaria.registry;

import com.misaria.feature.konosuba.menu.FortuneStatusMenu;
import com.misaria.feature.mushoku.adaptation.menu.AdaptationRegistryMenu;
import com.misaria.feature.voidstorage.menu.VoidCallMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MisariaMenus {
    public static final DeferredRegister<MenuType<?>> REGISTER =
            DeferredRegister.create(Registries.MENU, "misaria");

    /**
     * Each constructor reference must fit that factory's shape of window ID, player inventory and
     * buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FortuneStatusMenu>> FORTUNE_STATUS =
            REGISTER.register("fortune_status", () -> IMenuTypeExtension.create(FortuneStatusMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<AdaptationRegistryMenu>> ADAPTATION_REGISTRY =
            REGISTER.register("adaptation_registry", () -> IMenuTypeExtension.create(AdaptationRegistryMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<VoidCallMenu>> VOID_CALL =
            REGISTER.register("void_call", () -> IMenuTypeExtension.create(VoidCallMenu::new));

    private MisariaMenus() {}
}
