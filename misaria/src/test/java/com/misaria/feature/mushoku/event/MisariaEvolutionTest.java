/*
 * Checks the evolution of TRICKSTER into NORTH_GOD. A player meeting each requirement gets one
 * notice within 200 ticks, whose clickable part runs the confirmEvolution command, and confirming
 * swaps the skills. Confirming fails while any requirement is unmet. forceEvolution works only for
 * an operator and refuses a player who has already evolved.
 */
package com.misaria.feature.mushoku.event;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MisariaEvolutionTest {
    @Test
    void aReadyTricksterIsNotifiedOnceAndEvolvesIntoNorthGodByTheOfferedCommand() {
        ServerPlayer player = trickster();
        TestHost.server().tick(200);
        // Matches the exact notice text; one match in 200 ticks shows it is not repeated every
        // tick.
        var ready = player.getReceivedMessages().stream().filter(m -> m.getString().equals("Trickster can evolve. [Begin evolution]")).toList();
        assertEquals(1, ready.size(), "once per eligible period");
        // The clickable "[Begin evolution]" part is the message's last sibling, and its click
        // event carries the command.
        Component begin = ready.getFirst().getSiblings().getLast();
        assertEquals("/misaria confirmEvolution trickster", begin.getStyle().getClickEvent().getValue());

        assertTrue(TestHost.run(player, "misaria confirmEvolution trickster").endsWith("You obtained North God Kalman!"));
        Skills skills = SkillAPI.getSkillsFrom(player);
        assertTrue(skills.hasSkill(MisariaSkills.NORTH_GOD.get()));
        assertFalse(skills.hasSkill(MisariaSkills.TRICKSTER.get()));
    }

    @Test
    void confirmingNeedsEveryRequirementWhileAnOperatorCanForceAndNoOneEvolvesTwice() {
        ServerPlayer player = trickster();
        // Dropping bosses from the 5 set by trickster() to 4 breaks one requirement, which the
        // check command marks with ✘ and 4/5.
        MisariaPlayerData.setProgress(player, "north_bosses", 4);
        assertTrue(TestHost.run(player, "misaria checkEvoConditions trickster").contains("✘ Bosses defeated: 4/5"));
        assertEquals("The requirements are not met. See /misaria checkEvoConditions trickster.",
                TestHost.run(player, "misaria confirmEvolution trickster"));
        // A refused confirmation leaves the Trickster skill in place.
        assertTrue(SkillAPI.getSkillsFrom(player).hasSkill(MisariaSkills.TRICKSTER.get()));

        // Without operator rights, the force command's output carries no success text.
        assertFalse(TestHost.run(player, "misaria forceEvolution trickster").contains("obtained"), "players may not force");
        ServerPlayer operator = TestHost.op(TestHost.join());
        assertTrue(TestHost.run(operator, "misaria forceEvolution trickster " + player.getGameProfile().getName())
                .endsWith(player.getGameProfile().getName() + " obtained North God Kalman!"));
        // A second force on the same player reports that the skill is already owned instead of
        // granting it again.
        assertEquals(player.getGameProfile().getName() + " already has North God Kalman.",
                TestHost.run(operator, "misaria forceEvolution trickster " + player.getGameProfile().getName()));
    }

    /**
     * Builds a player meeting every requirement the tests rely on: maximum magicule 800,000,
     * Trickster mastery 1,000,000, 750 trickster victories and 5 north bosses.
     */
    private static ServerPlayer trickster() {
        ServerPlayer player = TestHost.join();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(800_000);
        Skills skills = SkillAPI.getSkillsFrom(player);
        assertTrue(skills.learnSkill(MisariaSkills.TRICKSTER.get()));
        skills.getSkill(MisariaSkills.TRICKSTER.get()).orElseThrow().setMastery(1_000_000);
        MisariaPlayerData.setProgress(player, "trickster_victories", 750);
        MisariaPlayerData.setProgress(player, "north_bosses", 5);
        return player;
    }
}
