/*
 * Checks the quagmire overcharge on magic casts. While quagmire is toggled, holding a magic raises
 * a multiplier stored in its tag on each 40-tick pulse, up to a cap from config, and the caster
 * gets a chat message. Damage sources made from the magic are scaled by that multiplier. After
 * release, projectiles the magic spawns carry the charge for 40 ticks only. OverchargeCastState
 * tracks the quagmire cast: begin refuses when quagmire is off, and release clears it.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OverchargeTest {
    @Test
    void holdingAMagicUnderQuagmireChargesItAndItsDirectHitsDealTheCharge() {
        ServerPlayer caster = TestHost.join();
        caster.moveTo(400, 64, 0);
        // Only magicule is raised; the million keeps the held cast affordable for as long as the
        // test waits.
        caster.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_000_000);
        TensuraStorages.getExistenceFrom(caster).setMagicule(1_000_000);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(caster);
        assertTrue(skills.learnSkill(MisariaSkills.QUAGMIRE.get()));
        assertTrue(skills.handleSkillToggle(skills.getSkill(MisariaSkills.QUAGMIRE.get()).orElseThrow()));
        assertTrue(skills.learnSkill(MisariaMagics.DETOXIFICATION.get()));
        ManasSkillInstance magic = skills.getSkill(MisariaMagics.DETOXIFICATION.get()).orElseThrow();

        skills.handleSkillPress(magic, 0, 0);
        // The wait is the casting time plus two 40-tick pulses plus one tick, and the stored
        // multiplier must then be 3.
        TestHost.server().tick(MisariaMagics.DETOXIFICATION.get().getCastingTime(magic, caster) + 40 * 2 + 1);
        assertEquals(3.0, magic.getOrCreateTag().getDouble(QuagmireSkill.OVERCHARGE_MULTIPLIER), "two 40-tick pulses, the held ticks counted from 0");
        assertEquals("Overcharge: x3", caster.getReceivedMessages().getLast().getString());

        ServerPlayer target = TestHost.join();
        target.moveTo(400, 64, 3);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        target.setHealth(100);
        // A hit of 5 from a source built on the charged magic takes 5 × 3 = 15, leaving 85 of 100
        // health.
        target.hurt(MisariaMagics.DETOXIFICATION.get().createSource(magic, caster, DamageTypes.MAGIC, 0), 5);
        assertEquals(85, target.getHealth(), 1e-4);

        // After release, the magic must no longer count as a quagmire cast.
        skills.handleSkillRelease(magic, 0, 0, false);
        assertFalse(OverchargeCastState.isQuagmireCast(magic, caster));
    }

    @Test
    void theChargeStopsAtTheCapAndOnlyProjectilesSpawnedSoonAfterReleaseDealIt() {
        ServerPlayer caster = TestHost.join();
        caster.moveTo(420, 64, 0);
        caster.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_000_000);
        TensuraStorages.getExistenceFrom(caster).setMagicule(1_000_000);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(caster);
        skills.learnSkill(MisariaSkills.QUAGMIRE.get());
        skills.learnSkill(MisariaMagics.DETOXIFICATION.get());
        ManasSkillInstance magic = skills.getSkill(MisariaMagics.DETOXIFICATION.get()).orElseThrow();
        // Before quagmire is toggled, begin returns false and nothing is charged.
        assertFalse(OverchargeCastState.begin(magic, caster, 0, true), "Quagmire is not toggled");

        skills.handleSkillToggle(skills.getSkill(MisariaSkills.QUAGMIRE.get()).orElseThrow());
        // The cap lives in shared config, so the finally block sets it back to 10 whatever
        // happens.
        MisariaConfig.VALUES.quagmireOverchargeCap.set(2.0);
        try {
            skills.handleSkillPress(magic, 0, 0);
            // 300 held ticks hold more than enough 40-tick pulses to pass a cap of 2, so the
            // stored 2.0 shows the cap holds.
            TestHost.server().tick(300);
        } finally {
            MisariaConfig.VALUES.quagmireOverchargeCap.set(10.0);
        }
        assertEquals(2.0, magic.getOrCreateTag().getDouble(QuagmireSkill.OVERCHARGE_MULTIPLIER));
        skills.handleSkillRelease(magic, 0, 0, false);

        ServerPlayer target = TestHost.join();
        target.moveTo(420, 64, 3);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        target.setHealth(100);
        // Right after release, a carrier hit of 5 is doubled to 10, leaving 90 health.
        carrier(caster, magic).dealDamage(target, 5, 0);
        assertEquals(90, target.getHealth(), 1e-4, "within 40 ticks of the release");
        // 41 ticks after release the window is over; invulnerableTime is cleared so the second hit
        // lands, and it takes the plain 5, from 90 to 85.
        TestHost.server().tick(41);
        target.invulnerableTime = 0;
        carrier(caster, magic).dealDamage(target, 5, 0);
        assertEquals(85, target.getHealth(), 1e-4);
    }

    /** A projectile that the magic's cast spawns. */
    private static MagicCircle carrier(ServerPlayer caster, ManasSkillInstance magic) {
        // The circle stands in for a cast projectile by being bound to this magic instance and
        // caster through setSkill.
        MagicCircle carrier = new MagicCircle(caster.level(), caster);
        carrier.setSkill(caster, magic, MisariaMagics.DETOXIFICATION.get(), 0);
        return carrier;
    }
}
