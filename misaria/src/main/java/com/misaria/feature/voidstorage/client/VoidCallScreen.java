/*
 * Client screen that lists a menu's targets as pages of eight clickable rows and sends the chosen
 * target's index to the server as an inventory button click. init rebuilds the row and paging
 * buttons for the current window size. refreshButtons then fills them from the menu for the
 * current page. page is the only screen-side state, and it is clamped whenever the page count is
 * recomputed.
 */
package com.misaria.feature.voidstorage.client;

import com.misaria.feature.voidstorage.menu.VoidCallMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class VoidCallScreen extends AbstractContainerScreen<VoidCallMenu> {
    private static final int ROWS = 8;
    private static final int PANEL = 0xF00B_0717;
    private static final int BORDER = 0xFF9A_72F5;
    private static final int MUTED = 0xFFB8_A9D9;
    private final List<Button> targetButtons = new ArrayList<>();
    private Button previous;
    private Button next;
    private int page;

    public VoidCallScreen(VoidCallMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 304;
        this.imageHeight = 222;
        // Places the default inventory label far below the panel; renderLabels draws nothing
        // anyway.
        this.inventoryLabelY = 10_000;
    }

    @Override
    protected void init() {
        // The panel size is set before super.init, which positions leftPos and topPos from it. The
        // window minus a 16px margin is clamped to the limits, so a 250px-wide window still gives
        // 280.
        this.imageWidth = Math.max(280, Math.min(336, this.width - 16));
        this.imageHeight = Math.max(210, Math.min(238, this.height - 16));
        super.init();
        // init runs again on each resize, so the list is emptied to hold only this pass's buttons.
        targetButtons.clear();
        int rowWidth = this.imageWidth - 28;
        for (int i = 0; i < ROWS; i++) {
            // Copies the loop index so each button's callback keeps its own row.
            int row = i;
            var button = Button.builder(Component.empty(), ignored -> select(row))
                    .bounds(this.leftPos + 14, this.topPos + 48 + i * 18, rowWidth, 16).build();
            targetButtons.add(addRenderableWidget(button));
        }
        previous = addRenderableWidget(Button.builder(Component.literal("<"), ignored -> changePage(-1))
                .bounds(this.leftPos + 14, this.topPos + this.imageHeight - 25, 28, 18).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), ignored -> changePage(1))
                .bounds(this.leftPos + this.imageWidth - 42, this.topPos + this.imageHeight - 25, 28, 18).build());
        refreshButtons();
    }

    private void select(int row) {
        // Turns a visible row into a global target index: page 2, row 3 gives 19. The index is
        // also the button id sent to the server.
        int target = page * ROWS + row;
        if (minecraft == null || minecraft.gameMode == null || target >= menu.targetCount()) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, target);
    }

    private void changePage(int delta) {
        page = Math.clamp(page + delta, 0, pageCount() - 1);
        refreshButtons();
    }

    private int pageCount() {
        // Rounds up with a minimum of one page: 17 targets give 3 pages, and 0 targets give 1.
        return Math.max(1, (menu.targetCount() + ROWS - 1) / ROWS);
    }

    private void refreshButtons() {
        // Re-clamps in case the target count shrank since the page was chosen.
        page = Math.clamp(page, 0, pageCount() - 1);
        for (int row = 0; row < targetButtons.size(); row++) {
            var target = menu.target(page * ROWS + row);
            var button = targetButtons.get(row);
            // Rows without a target are hidden and disabled, so a short last page shows fewer
            // buttons.
            button.visible = target != null;
            button.active = target != null;
            if (target != null) {
                button.setMessage(Component.literal(target.name()));
            }
        }
        // Guards against the paging buttons not existing yet.
        if (previous != null) previous.active = page > 0;
        if (next != null) next.active = page + 1 < pageCount();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, PANEL);
        graphics.fill(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + 4, BORDER);
        graphics.fill(leftPos + 2, topPos + imageHeight - 4, leftPos + imageWidth - 2, topPos + imageHeight - 2, BORDER);
        graphics.drawString(font, title, leftPos + 14, topPos + 12, 0xFFF6_F1FF, false);
        graphics.drawString(font, Component.translatable("menu.misaria.void_call.instruction"),
                leftPos + 14, topPos + 28, MUTED, false);
        // The page number is shown one-based, while page itself starts at zero.
        graphics.drawCenteredString(font,
                Component.translatable("menu.misaria.void_call.page", page + 1, pageCount()),
                leftPos + imageWidth / 2, topPos + imageHeight - 20, MUTED);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg already draws
     * the title.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}
}
