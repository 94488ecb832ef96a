/*
 * Drives the misaria command tree through TestHost, which joins players, runs a command line as a
 * player or from the console, and returns the reply text. Each test then checks both the reply and
 * the player data, skills or config values the command should have changed. Tests that flip a
 * shared MisariaConfig switch restore it in a finally block. The switches are static values read
 * by every test on the same host, so a leaked setting would change the outcome of later tests.
 */
package com.misaria.platform.command;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.mushoku.adaptation.data.AdaptationData;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MisariaCommandsTest {
    @Test
    void checkAndConfirmEvolutionFollowTheRequirementsAndTheSwitch() {
        // Gives a dragon_king owner full mastery, energy and a kill count that meet the listed
        // requirements, except the boss count. That count sits one short at 9 of 10, so the
        // checklist and the confirmation can be seen to disagree on that single line.
        ServerPlayer player = TestHost.join();
        Skills skills = SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.DRAGON_KING.get());
        skills.getSkill(MisariaSkills.DRAGON_KING.get()).orElseThrow().setMastery(100);
        // The checklist line expected below reads 1500000/1500000, which is these two maxima
        // added: 1,000,000 magicule plus 500,000 aura.
        EnergyHelper.setMaxMagicule(player, 1_000_000);
        EnergyHelper.setMaxAura(player, 500_000);
        MisariaPlayerData.setDragonKingKills(player, 2500);
        MisariaPlayerData.setProgress(player, "dragon_bosses", 9);

        // Each requirement is marked with ✔ or ✘ and shown as current/needed. The whole checklist
        // is passed as the assertion message, so a failure prints what the command actually
        // replied.
        String checklist = TestHost.run(player, "misaria checkEvoConditions dragon_king");
        assertTrue(checklist.contains("✔ Existence Points: 1500000/1500000"), checklist);
        assertTrue(checklist.contains("✘ Bosses defeated: 9/10"), checklist);
        // The same command run from the console is refused with a fixed message, because it needs
        // a player as its caller.
        assertEquals("Only a player can use this command.", TestHost.console("misaria checkEvoConditions dragon_king"));
        // With one requirement still unmet, confirmation replies with a refusal and grants no
        // dragon_god skill.
        assertTrue(TestHost.run(player, "misaria confirmEvolution dragon_king").startsWith("The requirements are not met"));
        assertTrue(skills.getSkill(MisariaSkills.DRAGON_GOD.get()).isEmpty());

        // Raising the boss count to 10 meets every requirement, so allowPlayerEvolution is the
        // only thing left that can block the confirmation.
        MisariaPlayerData.setProgress(player, "dragon_bosses", 10);
        MisariaConfig.VALUES.allowPlayerEvolution.set(false);
        try {
            // With the switch off, the reply must not report an obtained skill, and the skill must
            // still be absent.
            assertFalse(TestHost.run(player, "misaria confirmEvolution dragon_king").contains("obtained"));
            assertTrue(skills.getSkill(MisariaSkills.DRAGON_GOD.get()).isEmpty());
        } finally {
            // Restored in finally so a failed assertion above cannot leave player evolution
            // switched off for later tests.
            MisariaConfig.VALUES.allowPlayerEvolution.set(true);
        }
        // With the switch back on, the same command succeeds. The evolution replaces dragon_king
        // with dragon_god rather than adding the new skill next to it.
        assertTrue(TestHost.run(player, "misaria confirmEvolution dragon_king").endsWith("You obtained Dragon God Orsted!"));
        assertTrue(skills.getSkill(MisariaSkills.DRAGON_GOD.get()).isPresent());
        assertTrue(skills.getSkill(MisariaSkills.DRAGON_KING.get()).isEmpty(), "the precursor is consumed");
    }

    @Test
    void forceEvolutionNeedsAnOperatorAndEvolvesTheTarget() {
        // The command is issued by admin against target by profile name. The first attempt is made
        // before admin has operator rights.
        ServerPlayer admin = TestHost.join(), target = TestHost.join();
        String name = target.getGameProfile().getName();
        // Without op the reply reports no success, and the target does not gain the skill.
        assertFalse(TestHost.run(admin, "misaria forceEvolution wizard " + name).contains("obtained"));
        assertTrue(SkillAPI.getSkillsFrom(target).getSkill(MisariaSkills.EXPLOSION_GODDESS.get()).isEmpty());

        TestHost.op(admin);
        assertEquals(name + " obtained Explosion Goddess Megumin!", TestHost.run(admin, "misaria forceEvolution wizard " + name));
        assertTrue(SkillAPI.getSkillsFrom(target).getSkill(MisariaSkills.EXPLOSION_GODDESS.get()).isPresent());
        // Forcing again on a target that already has the skill reports that fact instead of
        // granting the skill a second time.
        assertEquals(name + " already has Explosion Goddess Megumin.", TestHost.run(admin, "misaria forceEvolution wizard " + name));
    }

    @Test
    void reloadNeedsPermissionTwoAndReportsTheFilesOrTheFailure() throws IOException {
        ServerPlayer player = TestHost.join();
        // reload is refused for a player without operator rights. After op it reports how many
        // config files were reloaded.
        assertFalse(TestHost.run(player, "misaria reload").contains("Reloaded"));
        assertEquals("Reloaded 34 MisaRia config files.", TestHost.run(TestHost.op(player), "misaria reload"));

        // Corrupts general.toml in the world's serverconfig/misaria folder by writing an unclosed
        // table header, so parsing fails. The original text is read first and written back in
        // finally, because the other config tests read the same file.
        Path general = TestHost.server().getWorldPath(new LevelResource("serverconfig")).resolve("misaria/general.toml");
        String text = Files.readString(general);
        Files.writeString(general, "[general\n");
        try {
            // The rejection names the bad file and states that no defaults were written. The
            // broken file is therefore left for the operator to fix rather than being overwritten.
            assertEquals("MisaRia config reload rejected: misaria/general.toml. Fix the file and run /reload again; no defaults were written.",
                    TestHost.run(player, "misaria reload"));
        } finally {
            Files.writeString(general, text);
        }
    }

    @Test
    void allyCommandsKeepThePlayersAllyList() {
        ServerPlayer owner = TestHost.join(), friend = TestHost.join();
        String name = friend.getGameProfile().getName();
        // Adding yourself is refused before any list change.
        assertEquals("You cannot add yourself as an ally.", TestHost.run(owner, "misaria ally add " + owner.getGameProfile().getName()));
        assertEquals("Added " + name + " as an ally.", TestHost.run(owner, "misaria ally add " + name));
        // getLast reads the most recent message the friend received, which is the notice sent by
        // the add.
        assertEquals(owner.getGameProfile().getName() + " added you as an ally.", friend.getReceivedMessages().getLast().getString());
        assertEquals(name + " is already your ally.", TestHost.run(owner, "misaria ally add " + name));
        // The list shows the ally count against the cap of 64. That cap is the default
        // maxPersonalAllies value that ConfigReloadTest checks.
        assertEquals("Allies (1/64): " + name, TestHost.run(owner, "misaria ally list"));
        // Removal matches the name regardless of case: the lower-cased name finds the ally, and
        // the reply echoes the name as it was typed.
        assertEquals("Removed " + name.toLowerCase() + " from your allies.", TestHost.run(owner, "misaria ally remove " + name.toLowerCase()));
        // Once removed, a second removal with the original casing reports that the player is not
        // an ally.
        assertEquals(name + " is not one of your allies.", TestHost.run(owner, "misaria ally remove " + name));
        // Re-adds the friend so clear has exactly one entry to remove and count.
        TestHost.run(owner, "misaria ally add " + name);
        assertEquals("Removed 1 allies.", TestHost.run(owner, "misaria ally clear"));
        assertFalse(MisariaPlayerData.hasAlly(owner, friend));

        // allDamage sets a per-player flag, which protectsAllDamage reads back.
        TestHost.run(owner, "misaria ally allDamage true");
        assertTrue(MisariaPlayerData.protectsAllDamage(owner));
        TestHost.run(owner, "misaria ally allDamage false");
        assertFalse(MisariaPlayerData.protectsAllDamage(owner));
        // Ally commands are player-only as well, so the console is refused.
        assertEquals("Only a player can use this command.", TestHost.console("misaria ally list"));
    }

    @Test
    void developerCommandsNeedTheSwitchAndAnOperator() {
        ServerPlayer player = TestHost.join();
        // The operator is refused first while enableDeveloperCommands is still off, so both the
        // switch and op are needed.
        TestHost.op(player);
        assertFalse(TestHost.run(player, "misaria developer progress status").contains("Developer progression"));
        MisariaConfig.VALUES.enableDeveloperCommands.set(true);
        try {
            // A player joined without op is refused even with the switch on.
            ServerPlayer stranger = TestHost.join();
            assertFalse(TestHost.run(stranger, "misaria developer progress status").contains("Developer progression"));

            assertEquals("Set dragon_bosses to 3.", TestHost.run(player, "misaria developer progress set dragon_bosses 3"));
            assertEquals(3, MisariaPlayerData.progress(player, "dragon_bosses"));
            // add with a negative amount stops at zero: 3 + (-5) would be -2, but the reply
            // reports 0.
            assertEquals("Updated dragon_bosses to 0.", TestHost.run(player, "misaria developer progress add dragon_bosses -5"));
            assertEquals("Set skill_thefts to 4.", TestHost.run(player, "misaria developer progress set skill_thefts 4"));
            // The skill_thefts value is read back through KonosubaData.count, while dragon_bosses
            // is read through MisariaPlayerData. A single progress command therefore reaches both
            // stores.
            assertEquals(4, KonosubaData.count(player, "skill_thefts"));
            assertTrue(TestHost.run(player, "misaria developer progress status").contains("- skill_thefts: 4"));
            // A track name the command does not know is reported, not created.
            assertEquals("Unknown developer progress track: nothing", TestHost.run(player, "misaria developer progress set nothing 1"));
            // clear all resets every track, shown by skill_thefts dropping back to 0.
            TestHost.run(player, "misaria developer progress clear all");
            assertEquals(0, KonosubaData.count(player, "skill_thefts"));

            // Records 3 adaptation hits against inFire, which AdaptationData then reports.
            assertTrue(TestHost.run(player, "misaria developer dragonGod adaptation set inFire 3").startsWith("Set adaptation inFire to 3 hits"));
            assertEquals(3, AdaptationData.hits(player, "inFire"));
            assertTrue(TestHost.run(player, "misaria developer dragonGod adaptation status").startsWith("Dragon God adaptations: 1 total"));
            TestHost.run(player, "misaria developer dragonGod adaptation clear all");
            assertTrue(AdaptationData.entries(player).isEmpty());
            // The player never learned the dragon god skill, so resetRebirth has no state to reset
            // and says so.
            assertEquals("Dragon God is not owned; no rebirth state exists to reset.", TestHost.run(player, "misaria developer dragonGod resetRebirth"));
        } finally {
            // Switched back off in finally, because developer commands are off for every other
            // test.
            MisariaConfig.VALUES.enableDeveloperCommands.set(false);
        }
    }
}
