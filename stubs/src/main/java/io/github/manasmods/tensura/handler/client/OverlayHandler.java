// Stand-in for Tensura's OverlayHandler: keeps the HUD's render state and draws its elements (drawing does nothing here).
package io.github.manasmods.tensura.handler.client;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;
import io.github.manasmods.tensura.config.client.HudConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

public final class OverlayHandler {
    private OverlayHandler() {}

    private static boolean isHardcore;
    private static LocalPlayer player;
    private static GuiGraphics graphics;
    private static Font font;
    private static float barsScale = 1.0F;
    private static Minecraft minecraft;
    private static boolean shouldHudRender;

    public static void init() {
        minecraft = Minecraft.getInstance();
    }

    /** Takes the frame's state, then draws the HUD. */
    public static void renderHud(GuiGraphics guiGraphics) {
        graphics = guiGraphics;
        minecraft = Minecraft.getInstance();
        player = minecraft.player;
        font = minecraft.font;
        isHardcore = minecraft.level != null && minecraft.level.getLevelData().isHardcore();
        shouldHudRender = player != null && !minecraft.options.hideGui;
    }

    private static void renderElement(OverlayElement element, int texHeightOffset, float scale) {
        element.setScale(scale);
        element.render();
    }

    /** Whether the status bars sit on the left of the screen. */
    public static boolean isLeftSide(int slot) {
        return ConfigRegistry.getConfig(HudConfig.class).statusBars.leftSide;
    }

    private static void renderWithFlipping(ResourceLocation image, float x, float y, int width, int height, boolean left) {}
}
