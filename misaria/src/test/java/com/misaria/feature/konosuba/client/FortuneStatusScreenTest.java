/*
 * Drives the client screens opened by Fortune God modes through a connected test client. The
 * status menu mode opens FortuneStatusScreen, which draws values synced from the server's data and
 * spends status points on the server when its buttons are clicked. Mode 1 opens the victim's
 * inventory as a chest screen, where clicking a slot steals that stack and closes the screen.
 */
package com.misaria.feature.konosuba.client;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.konosuba.skill.FortuneGodSkill;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FortuneStatusScreenTest {
    @Test
    void theStatusModeOpensTheScreenWhichDrawsTheServersPointsAndSpendsThemByButton() {
        ServerPlayer player = TestHost.join();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        LocalPlayer local = TestHost.connect(player);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.FORTUNE_GOD.get());
        skills.handleSkillPress(skills.getSkill(MisariaSkills.FORTUNE_GOD.get()).orElseThrow(), 0, FortuneGodSkill.STATUS_MENU);

        Minecraft minecraft = Minecraft.getInstance();
        FortuneStatusScreen screen = assertInstanceOf(FortuneStatusScreen.class, minecraft.screen);
        assertSame(local.containerMenu, screen.getMenu());
        // The client and server menus share a container id, so clicks on the screen reach the
        // server's menu.
        assertEquals(player.containerMenu.containerId, screen.getMenu().containerId);
        long available = KonosubaData.statusPointsAvailable(player);
        assertTrue(available > 0);
        // The menu's remaining value is synced data, and it equals the server's count.
        assertEquals(available, screen.getMenu().remaining(), "data values reach the client");
        // Before any point is spent, both numbers equal available, as in "Points left: N/N".
        assertTrue(draw(screen).contains("Points left: " + available + "/" + available), draw(screen).toString());

        // The first renderable is the +1 button for strength.
        AbstractButton plusOne = (AbstractButton) screen.renderables.get(0);
        // The click lands one pixel inside the button's top-left corner, with the left button.
        screen.mouseClicked(plusOne.getX() + 1, plusOne.getY() + 1, 0);
        assertEquals(1, KonosubaData.stat(player, KonosubaData.Stat.STRENGTH), "the server spent a point");
        assertEquals(1, screen.getMenu().stat(KonosubaData.Stat.STRENGTH));
        // Spending one point leaves available − 1 on the client.
        assertEquals(available - 1, screen.getMenu().remaining());
    }

    @Test
    void thePickpocketViewOpensAsAChestScreenWhereAClickedSlotIsStolen() {
        ServerPlayer thief = TestHost.join(), victim = TestHost.join();
        thief.moveTo(12100.5, 100, 12100.5, 0, 0);
        victim.moveTo(12100.5, 100, 12103.5, 0, 0);
        victim.getInventory().setItem(20, new ItemStack(Items.SNOWBALL, 5));
        TestHost.connect(thief);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(thief);
        skills.learnSkill(MisariaSkills.FORTUNE_GOD.get());
        skills.handleSkillPress(skills.getSkill(MisariaSkills.FORTUNE_GOD.get()).orElseThrow(), 0, 1);

        ContainerScreen screen = assertInstanceOf(ContainerScreen.class, Minecraft.getInstance().screen);
        // The victim's only item, 5 snowballs in slot 20, appears in menu slot 0.
        assertEquals(5, screen.getMenu().getSlot(0).getItem().getCount(), "the target's items show");
        // In a chest screen slot 0 starts 8 and 18 pixels from the corner, so 9 and 19 land inside
        // it.
        screen.mouseClicked(screen.getGuiLeft() + 9, screen.getGuiTop() + 19, 0);
        assertEquals(5, thief.getInventory().countItem(Items.SNOWBALL));
        assertNull(Minecraft.getInstance().screen, "the view closes after the theft");
    }

    /**
     * Renders one frame with the mouse at 0,0 and returns the strings drawn.
     */
    private static java.util.List<String> draw(FortuneStatusScreen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        screen.render(graphics, 0, 0, 0.0F);
        return graphics.getStrings();
    }
}
