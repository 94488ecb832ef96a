/*
 * Checks that mastering detoxification tiers unlocks the next one. Mastery 200 on a tier grants
 * the next within 20 ticks, but the divine tier also needs enough maximum magicule: 500,000 is too
 * little and 1,000,000 is enough.
 */
package com.misaria.feature.mushoku.magic;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.magic.DisturbMagicTest.*;
import static org.junit.jupiter.api.Assertions.*;

class MagicProgressionTest {
    @Test
    void masteredDetoxificationUnlocksTheNextTierOnceTheMaximumEpAllows() {
        ServerPlayer player = energised(TestHost.join(), 500_000);
        learn(player, MisariaMagics.DETOXIFICATION.get()).setMastery(200);
        TestHost.server().tick(20);
        // orElseThrow fails the test if the advanced tier was not granted.
        var advanced = skills(player).getSkill(MisariaMagics.ADVANCED_DETOXIFICATION.get()).orElseThrow();

        advanced.setMastery(200);
        TestHost.server().tick(20);
        assertFalse(skills(player).hasSkill(MisariaMagics.DIVINE_DETOXIFICATION.get()), "500k EP is below the divine gate");

        // energised raises both maximum and current magicule to 1,000,000, which lets the divine
        // gate pass.
        energised(player, 1_000_000);
        TestHost.server().tick(20);
        assertTrue(skills(player).hasSkill(MisariaMagics.DIVINE_DETOXIFICATION.get()));
    }
}
