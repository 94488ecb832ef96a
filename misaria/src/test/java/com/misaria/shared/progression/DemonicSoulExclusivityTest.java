/*
 * Checks the truly-unique game rule across the Demonic Soul lineage. Once one player holds Demonic
 * Soul, nobody else may learn it or Demon God. The claim follows the holder through a forced
 * evolution into Demon God, and forgetting Demon God frees Demonic Soul for another player. The
 * rule and both players' skills are reset in the finally block.
 */
package com.misaria.shared.progression;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DemonicSoulExclusivityTest {
    @Test
    void withTrulyUniqueSkillsOnlyOnePlayerHoldsTheDemonicLineageAtATime() {
        var rule = TestHost.server().overworld().getGameRules().getRule(TensuraGameRules.TRULY_UNIQUE);
        rule.set(true, TestHost.server());
        ServerPlayer first = TestHost.join(), second = TestHost.join();
        try {
            assertTrue(skills(first).learnSkill(MisariaSkills.DEMONIC_SOUL.get()));
            assertFalse(skills(second).learnSkill(MisariaSkills.DEMONIC_SOUL.get()));
            assertFalse(skills(second).learnSkill(MisariaSkills.DEMON_GOD.get()), "the whole lineage is claimed");

            TestHost.op(first);
            // The forceEvolution command needs operator rights, hence the op call just before it.
            assertTrue(TestHost.run(first, "misaria forceEvolution demonic_soul").endsWith("You obtained Demon God Laplace!"));
            assertTrue(skills(first).hasSkill(MisariaSkills.DEMON_GOD.get()));
            // After the evolution the first player holds Demon God, not Demonic Soul, yet the
            // second player is still refused.
            assertFalse(skills(second).learnSkill(MisariaSkills.DEMONIC_SOUL.get()), "the claim moved to Demon God");

            skills(first).forgetSkill(MisariaSkills.DEMON_GOD.get());
            assertTrue(skills(second).learnSkill(MisariaSkills.DEMONIC_SOUL.get()), "forgetting frees it");
        } finally {
            skills(first).forgetSkill(MisariaSkills.DEMON_GOD.get());
            skills(second).forgetSkill(MisariaSkills.DEMONIC_SOUL.get());
            rule.set(false, TestHost.server());
        }
    }

    private static Skills skills(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player);
    }
}
