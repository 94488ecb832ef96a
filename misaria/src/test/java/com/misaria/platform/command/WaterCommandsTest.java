/*
 * Checks the misaria water commands against WaterStyleData, which holds learned arts and mastered
 * arts as bit masks, one bit per Art. Operators unlock, master and unlearn single arts or all of
 * them, and any player can list their progress. Unlearning an art also revokes progression that
 * depends on it. reset rewrites the stored state and reports which carrier skills are owned, and
 * clearSessions ends an active art.
 */
package com.misaria.platform.command;

import com.misaria.TestHost;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.water.data.WaterStyleData.Art.*;
import static org.junit.jupiter.api.Assertions.*;

class WaterCommandsTest {
    @Test
    void operatorsUnlockMasterAndUnlearnArtsAndEveryPlayerListsTheirProgress() {
        ServerPlayer player = TestHost.op(TestHost.join());
        TestHost.run(player, "misaria water unlock stillwater_formation");
        TestHost.run(player, "misaria water master riptide_severance");
        // Mastering an art also counts as learning it. The art mask therefore holds both bits,
        // while the mastered mask holds only the riptide_severance bit.
        assertEquals(STILLWATER_FORMATION.bit() | RIPTIDE_SEVERANCE.bit(), WaterStyleData.artMask(player));
        assertEquals(RIPTIDE_SEVERANCE.bit(), WaterStyleData.masteredMask(player));
        // The listing gives one line per art, each Learned, Mastered or Not learned, followed by
        // the count of mastered arts out of 5.
        assertEquals("""
                Stillwater Formation: Learned
                River Cutting Horizon: Not learned
                Riptide Severance: Mastered
                Endless Current: Not learned
                Heavenfall Basin: Not learned
                Arts mastered: 1/5""", TestHost.run(player, "misaria water arts"));

        // An unknown art id is rejected by name; an art that is known but not held gets its own
        // message.
        assertEquals("Unknown Water Art: tsunami", TestHost.run(player, "misaria water unlearn tsunami"));
        assertEquals("heavenfall_basin is not learned or mastered.", TestHost.run(player, "misaria water unlearn heavenfall_basin"));
        // Mastering all five arts unlocks the deprivation progression that the next unlearn has to
        // revoke.
        TestHost.run(player, "misaria water master all");
        assertTrue(WaterStyleData.deprivationUnlocked(player));
        // Unlearning riptide_severance takes DEPRIVATION_SWORD_KINGDOM with it but leaves the
        // other mastered arts, such as HEAVENFALL_BASIN, in place.
        assertEquals("Unlearned riptide_severance and revoked dependent deprivation_sword_kingdom progression.",
                TestHost.run(player, "misaria water unlearn riptide_severance"));
        assertFalse(WaterStyleData.hasArt(player, DEPRIVATION_SWORD_KINGDOM));
        assertTrue(WaterStyleData.isMastered(player, HEAVENFALL_BASIN));

        TestHost.run(player, "misaria water unlearn all");
        assertEquals(0, WaterStyleData.artMask(player));
        // A second unlearn all finds both masks empty and says so, instead of reporting a change.
        assertEquals("Water Art progression was already empty.", TestHost.run(player, "misaria water unlearn all"));

        ServerPlayer plain = TestHost.join();
        TestHost.run(plain, "misaria water unlock all");
        // A player without op runs unlock all and the mask stays 0. The message records that
        // permission level 2 is needed.
        assertEquals(0, WaterStyleData.artMask(plain), "level 2 needed");
        assertTrue(TestHost.run(plain, "misaria water arts").endsWith("Arts mastered: 0/5"));
    }

    @Test
    void resetWipesTheDataAndRebuildsOwnershipAndClearSessionsEndsTheActiveArt() {
        // This player owns WATER_SAINT before mastering all arts. reset then brings both counts to
        // 0 and reports the schema, the initialized flags and which carrier skills are owned.
        ServerPlayer player = TestHost.op(TestHost.join());
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.WATER_SAINT.get());
        TestHost.run(player, "misaria water master all");
        assertEquals("""
                Water progression ownership normalized.
                Water schema 8, arts=0, mastered=0, uniqueInitialized=true, ultimateInitialized=false
                Carriers: Water Style=true, Water God=false""", TestHost.run(player, "misaria water reset"));

        ManasSkillInstance water = skills.getSkill(MisariaSkills.WATER_SAINT.get()).orElseThrow();
        // Pressing mode 0 starts an active session without putting that mode on cooldown yet. The
        // cooldown appears once clearSessions ends the session, which is how the test sees that it
        // ended.
        skills.handleSkillPress(water, 0, 0);
        assertFalse(water.onCoolDown(0));
        assertEquals("Cleared active Water sessions", TestHost.run(player, "misaria water clearSessions"));
        assertTrue(water.onCoolDown(0), "the guard ended");
    }
}
