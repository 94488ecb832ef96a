/*
 * Drives the Void call skill mode through a connected test client. It checks that the screen shows
 * the server's list of the other players and draws its title, prompt and page counter. It also
 * checks that clicking the first listed player closes the screen on both sides. Before the skill
 * press, the caller is placed in the Void dimension, sneaking, connected and holding Man God, and
 * only then is the screen read.
 */
package com.misaria.feature.voidstorage.client;

import com.misaria.TestHost;
import com.misaria.feature.voidstorage.menu.VoidCallMenu;
import com.misaria.feature.voidstorage.world.VoidDimension;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VoidCallScreenTest {
    @Test
    void theVoidCallModeOpensTheTargetScreenFromTheServersListAndAPickClosesIt() {
        // An extra player joins first, so the list holds at least one player besides the caller.
        TestHost.join();
        ServerPlayer caller = TestHost.join();
        caller.teleportTo(TestHost.server().getLevel(VoidDimension.LEVEL_KEY), 0.5D, 80.0D, 0.5D, 0.0F, 0.0F);
        caller.setShiftKeyDown(true);
        TestHost.connect(caller);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(caller);
        skills.learnSkill(MisariaSkills.MAN_GOD.get());
        skills.handleSkillPress(skills.getSkill(MisariaSkills.MAN_GOD.get()).orElseThrow(), 0, 6);

        Minecraft minecraft = Minecraft.getInstance();
        VoidCallScreen screen = assertInstanceOf(VoidCallScreen.class, minecraft.screen);
        VoidCallMenu menu = screen.getMenu();
        // The expected count is every online player except the caller, capped at MAX_TARGETS.
        int count = Math.min(VoidCallMenu.MAX_TARGETS, TestHost.server().getPlayerList().getPlayers().size() - 1);
        assertEquals(count, menu.targetCount(), "every other player, read from the open data");
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        screen.render(graphics, 0, 0, 0.0F);
        // The page total is the target count divided by 8 and rounded up. For example, 9 targets
        // gives (9 + 7) / 8 = 2, so the text is "Page 1/2".
        assertTrue(graphics.getStrings().containsAll(List.of("Void Call: Go to", "Choose a player.", "Page 1/" + ((count + 7) / 8))),
                graphics.getStrings().toString());

        // The first renderable is taken to be the button for target 0, which is why its label must
        // match that target's name.
        AbstractButton first = (AbstractButton) screen.renderables.get(0);
        assertEquals(menu.target(0).name(), first.getMessage().getString());
        // Clicking one pixel inside the button's corner makes sure the click lands on it.
        screen.mouseClicked(first.getX() + 1, first.getY() + 1, 0);
        assertNull(minecraft.screen, "the server closed the menu after the pick");
        assertFalse(caller.hasContainerOpen());
    }
}
