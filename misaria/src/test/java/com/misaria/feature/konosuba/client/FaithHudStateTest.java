/*
 * Checks that the client's faith bar state mirrors the server's pool for a connected player, and
 * that it hides once the Arch Priest skill is forgotten.
 */
package com.misaria.feature.konosuba.client;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.FaithService;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FaithHudStateTest {
    @Test
    void theFaithBarStateFollowsTheServersFaithAndHidesWhenThePriestSkillIsGone() {
        ServerPlayer player = TestHost.join();
        TestHost.connect(player);
        SkillAPI.getSkillsFrom(player).learnSkill(MisariaSkills.ARCH_PRIEST.get());
        // One tick is enough for the state to reach the client.
        TestHost.server().tick(1);
        assertTrue(FaithHudState.visible());
        assertEquals(FaithService.maximum(player), FaithHudState.maximum());
        assertEquals(FaithService.current(player), FaithHudState.current());
        // A pool that was just learned starts above zero.
        assertTrue(FaithHudState.current() > 0.0D);

        SkillAPI.getSkillsFrom(player).forgetSkill(MisariaSkills.ARCH_PRIEST.get());
        TestHost.server().tick(1);
        assertFalse(FaithHudState.visible());
        // Hiding also resets current to 0.
        assertEquals(0.0D, FaithHudState.current());
    }
}
