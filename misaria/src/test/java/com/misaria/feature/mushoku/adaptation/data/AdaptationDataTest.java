/*
 * Checks hit-based damage adaptation while DRAGON_GOD is toggled on. Each hurt increments a
 * counter for the damage identity, "generic" here, and the damage is scaled down as that count
 * grows: the test expects exponential falloff, no damage at 200 hits, and full damage once the
 * skill is toggled off.
 */
package com.misaria.feature.mushoku.adaptation.data;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AdaptationDataTest {
    @Test
    void aToggledDragonGodRecordsEachDamageSourceAndTakesLessOfItTheMoreItWasHit() {
        ServerPlayer player = TestHost.join();
        // 1000 health keeps the player alive through 40 small hits and two 10-point hits, so each
        // loss is measured exactly.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.DRAGON_GOD.get());
        ManasSkillInstance dragonGod = skills.getSkill(MisariaSkills.DRAGON_GOD.get()).orElseThrow();
        skills.handleSkillToggle(dragonGod);

        for (int hit = 0; hit < 40; hit++) taken(player, 1);
        assertEquals(40, AdaptationData.hits(player, "generic"));
        // The 41st hit is counted before damage is scaled: 10 × e^(−41/40) ≈ 3.59 health lost.
        assertEquals(10 * Math.exp(-41 / 40.0), taken(player, 10), 1e-3, "a hit is counted before it lands: 41 on a 40-hit curve");

        AdaptationData.setHits(player, "generic", 200);
        assertEquals(0, taken(player, 10), 1e-6, "immunity at 200 hits");
        skills.handleSkillToggle(dragonGod);
        assertEquals(10, taken(player, 10), 1e-6, "only while toggled");
    }

    /**
     * Returns the damage that actually landed, measured as the drop in health.
     */
    private static float taken(ServerPlayer player, float amount) {
        float before = player.getHealth();
        // Clearing invulnerability frames makes each hurt land even when calls follow one another
        // within a tick.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().generic(), amount);
        return before - player.getHealth();
    }
}
