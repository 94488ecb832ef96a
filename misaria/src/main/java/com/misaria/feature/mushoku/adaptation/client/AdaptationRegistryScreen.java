/*
 * Client screen for the adaptation registry menu that draws a paged 3-by-9 grid of damage-identity
 * cards with mitigation percentages and shows a tooltip for the hovered card. Its buttons send
 * action ids 0, 1 and 2 to the server, and the page, page count, filter key and entries are all
 * read back from the menu. containerTick refreshes the button states from the menu, and renderBg
 * and render each work out the same card geometry, so the two must change together.
 */
package com.misaria.feature.mushoku.adaptation.client;

import com.misaria.feature.mushoku.adaptation.menu.AdaptationRegistryMenu;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class AdaptationRegistryScreen extends AbstractContainerScreen<AdaptationRegistryMenu> {
    /**
     * ARGB colours, passed straight to fill and drawString.
     */
    private static final int PANEL = 0xF00A1020;
    private static final int CARD = 0xE8172940;
    private static final int CARD_HOVER = 0xF0254161;
    private static final int BORDER = 0xFF4ADBE8;
    private static final int TEXT = 0xFFF2FAFF;
    private static final int MUTED = 0xFF91A9BE;

    /**
     * Assigned in init, which runs before containerTick reads them.
     */
    private Button previous;
    private Button next;
    private Button filter;

    public AdaptationRegistryScreen(AdaptationRegistryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Initial size only, since init recomputes it from the window size.
        this.imageWidth = 356;
        this.imageHeight = 238;
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        // The panel is clamped to the window minus 16 px. A 300-wide window gives min(356, 284) =
        // 284, then max(296, 284) = 296, so on a very small window the panel can be larger than
        // the window.
        this.imageWidth = Math.max(296, Math.min(356, this.width - 16));
        this.imageHeight = Math.max(218, Math.min(238, this.height - 16));
        // super.init centres leftPos and topPos from imageWidth and imageHeight, so the sizes must
        // be set first.
        super.init();
        this.previous = addRenderableWidget(Button.builder(Component.literal("<"), ignored -> click(0))
                .bounds(this.leftPos + 12, this.topPos + this.imageHeight - 28, 28, 18).build());
        this.next = addRenderableWidget(Button.builder(Component.literal(">"), ignored -> click(1))
                .bounds(this.leftPos + this.imageWidth - 40, this.topPos + this.imageHeight - 28, 28, 18).build());
        this.filter = addRenderableWidget(Button.builder(filterLabel(), ignored -> click(2))
                .bounds(this.leftPos + this.imageWidth / 2 - 52, this.topPos + this.imageHeight - 28, 104, 18).build());
    }

    /**
     * The screen changes nothing locally and only sends the action id under the menu's container
     * id. What it then shows comes from the menu on later ticks.
     */
    private void click(int action) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, action);
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // On page 0 of 3, previous is disabled and next is enabled because 1 < 3.
        this.previous.active = this.menu.page() > 0;
        this.next.active = this.menu.page() + 1 < this.menu.pageCountValue();
        // The label is rebuilt each tick so it follows the filter key once the menu reports a new
        // one.
        this.filter.setMessage(filterLabel());
    }

    private Component filterLabel() {
        return Component.translatable("menu.misaria.adaptation_registry.filter." + this.menu.filterKey());
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, PANEL);
        graphics.fill(this.leftPos + 2, this.topPos + 2, this.leftPos + this.imageWidth - 2, this.topPos + 4, BORDER);
        graphics.fill(this.leftPos + 2, this.topPos + this.imageHeight - 4,
                this.leftPos + this.imageWidth - 2, this.topPos + this.imageHeight - 2, BORDER);
        graphics.drawString(this.font, this.title, this.leftPos + 12, this.topPos + 12, TEXT, false);
        graphics.drawString(this.font, Component.translatable("menu.misaria.adaptation_registry.summary",
                        this.menu.completeEntries(), this.menu.totalEntries()),
                this.leftPos + 12, this.topPos + 25, MUTED, false);

        int columns = 3;
        // Cards fill the panel minus 10 px side margins and two 4 px gaps: a width of 356 gives
        // (356 - 20 - 8) / 3 = 109.
        int cardWidth = (this.imageWidth - 20 - (columns - 1) * 4) / columns;
        int rows = 9;
        int visible = Math.min(27, columns * rows);
        for (int index = 0; index < visible; index++) {
            AdaptationRegistryMenu.Entry entry = this.menu.entry(index);
            int column = index % columns;
            int row = index / columns;
            int x = this.leftPos + 10 + column * (cardWidth + 4);
            // Rows are 15 px apart and cards are 13 px tall, leaving a 2 px gap. The ninth row
            // ends at topPos + 173, above the page label.
            int y = this.topPos + 40 + row * 15;
            boolean hovered = mouseX >= x && mouseX < x + cardWidth && mouseY >= y && mouseY < y + 13;
            graphics.fill(x, y, x + cardWidth, y + 13, hovered ? CARD_HOVER : CARD);
            // Empty slots still get a card background, so the grid keeps its shape on a partial
            // page.
            if (entry == null) continue;
            // 100 percent or more is drawn in a separate accent colour.
            int color = entry.mitigationPercent() >= 100 ? 0xFF78F59A : BORDER;
            graphics.fill(x, y, x + 3, y + 13, color);
            // The name is cut to leave 26 px on the right for the percentage text.
            String identity = this.font.plainSubstrByWidth(AdaptationRegistryMenu.readable(entry.damageIdentity()), cardWidth - 26);
            graphics.drawString(this.font, identity, x + 6, y + 2, TEXT, false);
            graphics.drawString(this.font, entry.mitigationPercent() + "%", x + cardWidth - 23, y + 2,
                    entry.mitigationPercent() >= 100 ? 0xFF78F59A : 0xFFF2D675, false);
        }
        // Pages are stored zero-based and shown one-based.
        graphics.drawCenteredString(this.font, Component.translatable("menu.misaria.adaptation_registry.page",
                        this.menu.page() + 1, this.menu.pageCountValue()),
                this.leftPos + this.imageWidth / 2, this.topPos + this.imageHeight - 41, MUTED);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int columns = 3;
        int cardWidth = (this.imageWidth - 20 - (columns - 1) * 4) / columns;
        int rows = 9;
        for (int index = 0; index < columns * rows; index++) {
            int x = this.leftPos + 10 + (index % columns) * (cardWidth + 4);
            int y = this.topPos + 40 + (index / columns) * 15;
            AdaptationRegistryMenu.Entry entry = this.menu.entry(index);
            // This hit test matches renderBg's hover test, so the tooltip belongs to the
            // highlighted card.
            if (entry == null || mouseX < x || mouseX >= x + cardWidth || mouseY < y || mouseY >= y + 13) continue;
            graphics.renderTooltip(this.font, List.of(
                    Component.literal(AdaptationRegistryMenu.readable(entry.damageIdentity())),
                    Component.translatable("menu.misaria.adaptation_registry.mitigation", entry.mitigationPercent()),
                    Component.translatable("menu.misaria.adaptation_registry.hits",
                            entry.hits(), this.menu.immunityHits()),
                    Component.literal(entry.damageIdentity()).withStyle(ChatFormatting.DARK_GRAY)),
                    Optional.empty(), mouseX, mouseY);
            // Cards never overlap, so the first hit is the only one and at most one tooltip is
            // drawn.
            break;
        }
    }

    /**
     * Left empty so the default title and inventory labels are not drawn, because renderBg already
     * draws the title.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
