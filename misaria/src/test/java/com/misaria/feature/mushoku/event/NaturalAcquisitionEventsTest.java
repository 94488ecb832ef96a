/*
 * Checks the server-start listener configureNativePools, which edits the shared
 * ReincarnationConfig. The fourteen unique skill ids must end up last in both skill pools, in a
 * fixed order and each once, and lesser_demon_dragon must be removed from the race pools. The test
 * swaps in crafted pools, runs the listener again and restores the originals in a finally block.
 */
package com.misaria.feature.mushoku.event;

import com.misaria.TestHost;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NaturalAcquisitionEventsTest {
    /**
     * The order matters: endsWithUniques compares the pool's tail with this list by equality.
     */
    private static final List<String> UNIQUES = List.of("misaria:quagmire", "misaria:dragon_king", "misaria:manipulator",
            "misaria:originator", "misaria:demonic_soul", "misaria:trickster", "misaria:fencer", "misaria:undead",
            "misaria:golden_shell", "misaria:water_saint", "misaria:adventurer", "misaria:arch_priest", "misaria:wizard",
            "misaria:crusader");

    @Test
    void theStartPutsTheFourteenUniquesLastInBothSkillPoolsAndKeepsTheBranchRaceOutOfEveryRacePool() {
        TestHost.server();
        ReincarnationConfig config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        assertTrue(endsWithUniques(config.Skills.startingSkills));
        assertTrue(endsWithUniques(config.Skills.secondSkills));

        // The pools are saved so the finally block can put them back for other tests running on
        // the same server.
        List<String> starting = config.Skills.startingSkills, races = config.Races.randomRaces, mastered = config.Races.reincarnationRacesMastered;
        try {
            // A unique placed first and again last should leave one copy at the end, giving
            // great_sage first and a size of 1 + 14 = 15.
            config.Skills.startingSkills = new ArrayList<>(List.of("misaria:wizard", "tensura:great_sage", "misaria:wizard"));
            config.Races.randomRaces = new ArrayList<>(List.of("misaria:lesser_demon_dragon", "tensura:human", "misaria:lesser_demon_dragon"));
            // A null mastered-race pool is expected to come back as an empty list, not stay null.
            config.Races.reincarnationRacesMastered = null;
            // The listener again, as the next server start runs it on the saved pools.
            NaturalAcquisitionEvents.configureNativePools(new ServerAboutToStartEvent(TestHost.server()));
            assertEquals("tensura:great_sage", config.Skills.startingSkills.getFirst());
            assertTrue(endsWithUniques(config.Skills.startingSkills));
            assertEquals(15, config.Skills.startingSkills.size(), "each unique once");
            assertEquals(List.of("tensura:human"), config.Races.randomRaces);
            assertEquals(List.of(), config.Races.reincarnationRacesMastered);
        } finally {
            config.Skills.startingSkills = starting;
            config.Races.randomRaces = races;
            config.Races.reincarnationRacesMastered = mastered;
        }
    }

    /**
     * The size check keeps subList from a negative start index on short pools; it then compares
     * the last 14 entries in order.
     */
    private static boolean endsWithUniques(List<String> pool) {
        return pool.size() >= UNIQUES.size() && pool.subList(pool.size() - UNIQUES.size(), pool.size()).equals(UNIQUES);
    }
}
