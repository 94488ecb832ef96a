/*
 * Shows a fortune-status container screen with a two-by-four grid of stat cells, point and EP
 * totals, and an excluded-EP footer. init lays out +1/+10/+100 buttons in each cell plus a reset
 * button. Each button sends an integer id through the game mode's container button click.
 * renderBg, render and init each recompute the same cell geometry from column and row. Because of
 * this, any layout change must be made in all three places.
 */
package com.misaria.feature.konosuba.client;

import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.konosuba.menu.FortuneStatusMenu;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class FortuneStatusScreen extends AbstractContainerScreen<FortuneStatusMenu> {
    /**
     * Colours are ARGB; the EE alpha leaves the panel slightly translucent.
     */
    private static final int PANEL = 0xEE0B1025;
    private static final int INNER = 0xEE111B38;
    private static final int LINE = 0xFF50D5E8;
    private static final int GOLD = 0xFFF5D76E;
    private static final int TEXT = 0xFFF3F7FF;
    private static final int MUTED = 0xFF93A7C6;

    public FortuneStatusScreen(FortuneStatusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 420;
        imageHeight = 292;
        // Moves the inherited inventory label far off-screen; renderLabels also draws nothing.
        inventoryLabelY = 10_000;
    }

    @Override
    protected void init() {
        // Size is clamped to the window minus a 16px margin, but never below 304x216. For example,
        // a 300px-wide window still gives 304. This must run before super.init(), which positions
        // leftPos and topPos from these sizes.
        imageWidth = Math.max(304, Math.min(380, width - 16));
        imageHeight = Math.max(216, Math.min(232, height - 16));
        super.init();
        for (KonosubaData.Stat stat : KonosubaData.Stat.values()) {
            // Ids are ordinal*3 plus 0, 1 or 2 for +1, +10 and +100. Ordinal 2 gives 6, 7 and 8.
            // The eight stats use 0 to 23, so the reset id 100 cannot collide.
            int id = stat.ordinal() * 3;
            // Two columns share imageWidth minus 10px side margins and an 8px gap. At 380 this
            // gives 176px cells.
            int width = (imageWidth - 28) / 2;
            int x = leftPos + 10 + column(stat) * (width + 8);
            int y = topPos + 48 + row(stat) * 34;
            // The three buttons span 98px (25+3+31+3+36), right-aligned in the cell under the name
            // row.
            int buttonX = x + width - 98;
            addRenderableWidget(button(buttonX, y + 14, 25, "+1", id));
            addRenderableWidget(button(buttonX + 28, y + 14, 31, "+10", id + 1));
            addRenderableWidget(button(buttonX + 62, y + 14, 36, "+100", id + 2));
        }
        addRenderableWidget(new StatusButton(leftPos + imageWidth - 118, topPos + imageHeight - 22,
                108, 18, Component.translatable("menu.misaria.fortune_status.reset"), () -> send(100)));
    }

    private AbstractButton button(int x, int y, int width, String label, int id) {
        return new StatusButton(x, y, width, 18, Component.literal(label), () -> send(id));
    }

    /**
     * Does nothing when no game mode exists, for example outside a world.
     */
    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, PANEL);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, INNER);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + 5, LINE);
        graphics.fill(leftPos + 3, topPos + imageHeight - 5, leftPos + imageWidth - 3, topPos + imageHeight - 3, LINE);
        // A faint divider separates the header from the stat grid.
        graphics.fill(leftPos + 8, topPos + 43, leftPos + imageWidth - 8, topPos + 44, 0x6650D5E8);
        graphics.drawString(font, title, leftPos + 12, topPos + 12, TEXT, false);
        graphics.drawString(font, Component.translatable("menu.misaria.fortune_status.points",
                menu.remaining(), menu.available()), leftPos + 12, topPos + 24, GOLD, false);
        graphics.drawString(font, Component.translatable("menu.misaria.fortune_status.ep",
                format(menu.eligibleEp()), format(menu.maximumEp())), leftPos + 12, topPos + 34, MUTED, false);
        for (KonosubaData.Stat stat : KonosubaData.Stat.values()) {
            int width = (imageWidth - 28) / 2;
            int x = leftPos + 10 + column(stat) * (width + 8);
            int y = topPos + 48 + row(stat) * 34;
            // Permanent stats are drawn in gold in both the text and the left accent bar.
            int color = stat.permanent() ? GOLD : TEXT;
            graphics.fill(x, y, x + width, y + 32, 0xC8172940);
            graphics.fill(x, y, x + 3, y + 32, stat.permanent() ? GOLD : LINE);
            // Names are cut to leave 56px for the right-aligned value.
            String name = font.plainSubstrByWidth(Component.translatable(
                    "menu.misaria.fortune_status.stat." + stat.key()).getString(), width - 56);
            graphics.drawString(font, name, x + 7, y + 3, color, false);
            String value = format(menu.stat(stat));
            graphics.drawString(font, value, x + width - 6 - font.width(value), y + 3, color, false);
        }
        String excluded = Component.translatable("menu.misaria.fortune_status.excluded",
                format(menu.excludedEp())).getString();
        // Truncated so the footer text stops 12px short of the reset button, which starts 118px
        // from the right edge.
        graphics.drawString(font, font.plainSubstrByWidth(excluded, imageWidth - 142),
                leftPos + 12, topPos + imageHeight - 16, MUTED, false);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The tooltip is drawn after super.render so it appears above the widgets.
        super.render(graphics, mouseX, mouseY, delta);
        for (KonosubaData.Stat stat : KonosubaData.Stat.values()) {
            int width = (imageWidth - 28) / 2;
            int x = leftPos + 10 + column(stat) * (width + 8);
            int y = topPos + 48 + row(stat) * 34;
            // Uses the same cell bounds as renderBg, so hovering a cell's buttons also shows its
            // tooltip. Cells don't overlap, so returning after the first hit is enough.
            if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 32) {
                graphics.renderTooltip(font, List.of(
                        Component.translatable("menu.misaria.fortune_status.stat." + stat.key()),
                        benefit(stat).copy().withStyle(ChatFormatting.GRAY)), Optional.empty(), mouseX, mouseY);
                return;
            }
        }
    }

    private Component benefit(KonosubaData.Stat stat) {
        return Component.translatable("menu.misaria.fortune_status.benefit." + stat.key());
    }

    /**
     * Locale.ROOT keeps grouping independent of the client locale, for example 1234567 becomes
     * "1,234,567".
     */
    private static String format(long value) {
        return NumberFormat.getIntegerInstance(Locale.ROOT).format(value);
    }

    /**
     * The switch must stay exhaustive. It puts the first four stats on the left and the rest on
     * the right.
     */
    private static int column(KonosubaData.Stat stat) {
        return switch (stat) {
            case STRENGTH, SPEED, INTELLIGENCE, MAGICULES -> 0;
            case DURABILITY, LUCK, VITALITY, AURA -> 1;
        };
    }

    /**
     * Pairs each left-column stat with its right-column partner on rows 0 to 3.
     */
    private static int row(KonosubaData.Stat stat) {
        return switch (stat) {
            case STRENGTH, DURABILITY -> 0;
            case SPEED, LUCK -> 1;
            case INTELLIGENCE, VITALITY -> 2;
            case MAGICULES, AURA -> 3;
        };
    }

    /**
     * A flat button drawn as a one-pixel border around a fill, running its action on press.
     */
    private final class StatusButton extends AbstractButton {
        private final Runnable action;
        private StatusButton(int x, int y, int width, int height, Component message, Runnable action) {
            super(x, y, width, height, message);
            this.action = action;
        }

        @Override
        public void onPress() { action.run(); }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            // Hovered or focused buttons brighten; inactive ones use grey tones and muted text.
            int border = active ? (isHoveredOrFocused() ? 0xFF8BF2FF : 0xFF50D5E8) : 0xFF40506D;
            int fill = active ? (isHoveredOrFocused() ? 0xFF213E60 : 0xFF172945) : 0xFF151B2A;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, border);
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, fill);
            int color = active ? TEXT : MUTED;
            // (height - 8) / 2 vertically centres the text, giving 5px for an 18px button.
            graphics.drawCenteredString(font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, color);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
