/*
 * Adds a faith bar to the Tensura HUD by reaching into OverlayHandler's static render state
 * through shadowed fields and methods. When the handler runs init, the bar element is given its
 * renderer. Each renderHud call then queues the element through the handler's own renderElement,
 * as long as the player exists, the faith HUD is visible, and the HUD, status bar, debug screen
 * and hidden-GUI settings allow it. The renderer draws a background chosen by game mode, a meter
 * filled by current over maximum faith, and the current value as text. It reads the handler's
 * static player, graphics, font and barsScale as they stand at render time.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.konosuba.client.FaithHudState;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;
import io.github.manasmods.tensura.config.client.HudConfig;
import io.github.manasmods.tensura.handler.client.OverlayHandler;
import io.github.manasmods.tensura.util.client.RenderHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OverlayHandler.class, remap = false, priority = 916)
public abstract class FaithOverlayMixin {
    @Unique private static final ResourceLocation SURVIVAL =
        id("main_spiritron_bars.png");
    @Unique private static final ResourceLocation CREATIVE =
        id("creative_spiritron_bars.png");
    @Unique private static final ResourceLocation HARDCORE =
        id("hardcore_spiritron_bars.png");
    @Unique private static final ResourceLocation METER =
        id("spiritron_meter.png");
    /**
     * One element instance is shared across frames. Its scale, size and position are set again on
     * every render.
     */
    @Unique private static final OverlayElement FAITH_BAR = new OverlayElement();

    @Shadow private static boolean isHardcore;
    @Shadow private static LocalPlayer player;
    @Shadow private static GuiGraphics graphics;
    @Shadow private static Font font;
    @Shadow private static float barsScale;
    @Shadow private static Minecraft minecraft;
    @Shadow private static boolean shouldHudRender;
    /**
     * The bodies of these shadowed methods are placeholders; Mixin binds the calls to the
     * handler's real static methods.
     */
    @Shadow private static void renderElement(OverlayElement element,
        int texHeightOffset, float scale) {}
    @Shadow public static boolean isLeftSide(int slot) { return true; }
    @Shadow private static void renderWithFlipping(ResourceLocation image,
        float x, float y, int width, int height, boolean left) {}

    @Inject(method = "init", at = @At("HEAD"))
    private static void misaria$initFaith(CallbackInfo callback) {
        FAITH_BAR.setRenderer(FaithOverlayMixin::misaria$renderFaith);
    }

    @Inject(method = "renderHud", at = @At("HEAD"))
    private static void misaria$queueFaith(GuiGraphics ignored,
        CallbackInfo callback) {
        // A missing player or a spectator skips the bar. The null check comes before anything that
        // reads player.
        if (player == null || !FaithHudState.visible() || player.isSpectator()) {
            return;
        }
        HudConfig hud = ConfigRegistry.getConfig(HudConfig.class);
        if (!hud.tensuraHud || !hud.statusBars.render || !shouldHudRender
                || minecraft.getDebugOverlay().showDebugScreen()
                || minecraft.options.hideGui) {
            return;
        }
        // 10 is passed as renderElement's texture height offset, and the bar uses the shared
        // status-bar scale.
        renderElement(FAITH_BAR, 10, barsScale);
    }

    @Unique
    private static void misaria$renderFaith() {
        // A non-positive maximum returns before the fill ratio is computed, so the division below
        // never divides by zero.
        if (!FaithHudState.visible() || FaithHudState.maximum() <= 0.0D) {
            return;
        }
        FAITH_BAR.setScale(barsScale);
        FAITH_BAR.setWidth(81F * barsScale);
        FAITH_BAR.setHeight(23F * barsScale);
        FAITH_BAR.setPosX(81F);
        FAITH_BAR.setPosY(43F);

        // This one flag places the bar on a side and is also passed on to mirror the background,
        // the meter and the text position.
        boolean left = isLeftSide(1);
        ResourceLocation background = player.isCreative() ? CREATIVE
            : isHardcore ? HARDCORE : SURVIVAL;
        renderWithFlipping(background, 0F, 44F, 162, 23, left);

        // The shown value is rounded up and floored at zero: 12.2 faith shows as 13, and -3 shows
        // as 0.
        int current = Math.max(0, (int) Math.ceil(FaithHudState.current()));
        // Scales current over maximum onto the 67-wide meter and clamps the result to 0..67. For
        // example, 30 of 120 gives round(16.75) = 17, and a current above maximum is capped at 67.
        int fill = Math.clamp((int) Math.round(67D * FaithHudState.current()
            / FaithHudState.maximum()), 0, 67);
        // On the right the meter is anchored at its right end, so its start moves left as fill
        // grows. A fill of 17 starts at 140 and ends at 157. On the left it always starts at 86.
        int meterX = left ? 86 : 157 - fill;
        renderWithFlipping(METER, meterX, 46F, fill, 9, left);
        // The text is centred over the full 67-wide meter area whatever the fill, starting at 86
        // on the left and 90 on the right.
        RenderHelper.drawCenteredText(graphics, font,
            Integer.toString(current), left ? 86 : 157 - 67, 47, 67, 0xFFFFFF);
    }

    @Unique
    private static ResourceLocation id(String path) {
        // All faith textures live under misaria:textures/gui/faith/.
        return ResourceLocation.fromNamespaceAndPath("misaria",
            "textures/gui/faith/" + path);
    }
}
