/*
 * Checks that a held magic is released on the first server tick at which the caster's magicule
 * drops below the magic's cost.
 */
package com.misaria.feature.demondragon.event;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MagicRaceEventsTest {
    @Test
    void aHeldMagicIsLetGoOnTheTickTheCasterCanNoLongerPayForIt() {
        ServerPlayer player = TestHost.join();
        // The maximum is raised and the pool filled to 1.0E7, so the caster starts far above any
        // small cost.
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1.0E7);
        TensuraStorages.getExistenceFrom(player).setMagicule(1.0E7);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        assertTrue(skills.learnSkill(MisariaMagics.DETOXIFICATION.get()));
        ManasSkillInstance detox = skills.getSkill(MisariaMagics.DETOXIFICATION.get()).orElseThrow();
        double cost = MisariaMagics.DETOXIFICATION.get().getMagiculeCost(player, detox, 0);
        // A positive cost is needed so that cost - 1.0 below is really short of it.
        assertTrue(cost > 0.0);

        // The press starts holding the magic; the tick after it shows it is still held while
        // affordable.
        skills.handleSkillPress(detox, 0, 0);
        TestHost.server().tick(1);
        assertEquals(1, skills.getHeldSkills().size(), "affordable: still held");
        // One below the cost, e.g. a cost of 40 leaves 39, which is short by one.
        TensuraStorages.getExistenceFrom(player).setMagicule(cost - 1.0);
        // A single tick is enough for the release.
        TestHost.server().tick(1);
        assertTrue(skills.getHeldSkills().isEmpty(), "released for want of magicule");
    }
}
