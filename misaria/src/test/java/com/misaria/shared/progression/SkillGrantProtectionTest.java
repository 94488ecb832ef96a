package com.misaria.shared.progression;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Checks two protections for granted skills. A unique marked as created must be refused by the
 * plunder event, while an ordinary unique from the same holder can still be plundered. Learning a
 * skill records an ORDINARY grant source on its instance. Under the truly-unique rule, Demonic
 * Soul and Demon God stay with their first holder until DemonicSoulExclusivity releases the claim.
 */
class SkillGrantProtectionTest {
    @Test
    void createdUniquesCannotBePlundered() {
        ServerPlayer holder = TestHost.join(), plunderer = TestHost.join();
        Skills skills = SkillAPI.getSkillsFrom(holder);
        skills.learnSkill(MisariaSkills.TRICKSTER.get());
        skills.learnSkill(MisariaSkills.FENCER.get());
        ManasSkillInstance trickster = skills.getSkill(MisariaSkills.TRICKSTER.get()).orElseThrow();
        assertTrue(SkillGrantService.hasSource(trickster, SkillGrantService.GrantSource.ORDINARY), "the unlock records its source");
        // Marking Trickster as created is the only difference between the two plunder attempts
        // that follow.
        SkillGrantService.markCreated(trickster, true);
        assertFalse(plunder(holder, plunderer, MisariaSkills.TRICKSTER.get()));
        assertTrue(plunder(holder, plunderer, MisariaSkills.FENCER.get()));
    }

    @Test
    void theDemonicSoulLineageStaysWithOnePlayerUnderTheTrulyUniqueRule() {
        ServerPlayer first = TestHost.join(), second = TestHost.join();
        TestHost.server().getGameRules().getRule(TensuraGameRules.TRULY_UNIQUE).set(true, TestHost.server());
        try {
            assertTrue(SkillAPI.getSkillsFrom(first).learnSkill(MisariaSkills.DEMONIC_SOUL.get()));
            assertFalse(SkillAPI.getSkillsFrom(second).learnSkill(MisariaSkills.DEMONIC_SOUL.get()));
            assertFalse(SkillAPI.getSkillsFrom(second).learnSkill(MisariaSkills.DEMON_GOD.get()));
            // Releasing the claim directly, with no skill forgotten, is enough for the second
            // player to learn Demonic Soul.
            DemonicSoulExclusivity.releaseDemonicSoulClaim(first);
            assertTrue(SkillAPI.getSkillsFrom(second).learnSkill(MisariaSkills.DEMONIC_SOUL.get()));
            // Releases the second claim as well, so no holder stays registered once the rule is
            // switched off.
            DemonicSoulExclusivity.releaseDemonicSoulClaim(second);
        } finally {
            TestHost.server().getGameRules().getRule(TensuraGameRules.TRULY_UNIQUE).set(false, TestHost.server());
        }
    }

    /**
     * Fires the plunder event directly with its boolean argument set to true; any result other
     * than an explicit false counts as a successful plunder.
     */
    private static boolean plunder(ServerPlayer target, ServerPlayer user, ManasSkill skill) {
        return !TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, user, true, Changeable.of(skill)).isFalse();
    }
}
