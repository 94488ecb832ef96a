/*
 * Checks that the client receives the adaptation registry page. A player with recorded hits for
 * two damage identities learns DRAGON_GOD and presses it. The test expects a registry screen to
 * open on the client, holding its own copy of the menu with entries sorted by hit count, largest
 * first. It then checks the drawn text and clicks the filter button, which narrows the page to
 * identities still developing.
 */
package com.misaria.feature.mushoku.adaptation.client;

import com.misaria.TestHost;
import com.misaria.feature.mushoku.adaptation.data.AdaptationData;
import com.misaria.feature.mushoku.adaptation.menu.AdaptationRegistryMenu;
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

class AdaptationRegistryScreenTest {
    @Test
    void theRegistryModeOpensTheScreenWhosePageArrivesByPayloadAndFollowsTheFilter() {
        ServerPlayer player = TestHost.join();
        AdaptationData.setHits(player, "minecraft:fall", 3);
        AdaptationData.setHits(player, "minecraft:lava", 10_000);
        // Both hit counts are stored before the client is attached and the skill pressed, so the
        // page the screen receives already holds both identities.
        TestHost.connect(player);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.DRAGON_GOD.get());
        // The press with 3 as its last argument is the one expected to open the registry screen.
        skills.handleSkillPress(skills.getSkill(MisariaSkills.DRAGON_GOD.get()).orElseThrow(), 0, 3);

        AdaptationRegistryScreen screen = assertInstanceOf(AdaptationRegistryScreen.class, Minecraft.getInstance().screen);
        AdaptationRegistryMenu menu = screen.getMenu();
        // The menu the client screen shows must be a different object from the server player's
        // open container.
        assertNotSame(player.containerMenu, menu, "the client's own copy");
        assertEquals("minecraft:lava", menu.entry(0).damageIdentity(), "most hits first");
        assertEquals("minecraft:fall", menu.entry(1).damageIdentity());
        List<String> drawn = draw(screen);
        // "Complete: 1/2" counts lava (10,000 hits) as complete and fall (3 hits) as not; the
        // filter below confirms fall is the developing one.
        assertTrue(drawn.containsAll(List.of("Complete: 1/2", "Lava", "Fall", "Page 1/1")), drawn.toString());

        // Relies on the filter button being the third renderable the screen adds.
        AbstractButton filter = (AbstractButton) screen.renderables.get(2);
        // One pixel inside the button's corner with button 0 lands a left click on it.
        screen.mouseClicked(filter.getX() + 1, filter.getY() + 1, 0);
        assertEquals("developing", menu.filterKey());
        assertEquals("minecraft:fall", menu.entry(0).damageIdentity());
        assertNull(menu.entry(1));
    }

    /**
     * Renders one frame at mouse 0,0 with partial tick 0 and returns the strings that render pass
     * drew, as reported by getStrings.
     */
    private static List<String> draw(AdaptationRegistryScreen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        screen.render(graphics, 0, 0, 0.0F);
        return graphics.getStrings();
    }
}
