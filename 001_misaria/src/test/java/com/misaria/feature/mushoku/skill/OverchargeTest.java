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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The overcharge mixins (held, projectile, damage source) are not applied by the stand-in host;
 * where they would run, the test calls the mod methods their handlers call.
 */
class OverchargeTest {
    @Test
    void holdingAMagicUnderQuagmireChargesItAndItsDirectHitsDealTheCharge() {
        ServerPlayer caster = TestHost.join();
        caster.moveTo(400, 64, 0);
        caster.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_000_000);
        TensuraStorages.getExistenceFrom(caster).setMagicule(1_000_000);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(caster);
        assertTrue(skills.learnSkill(MisariaSkills.QUAGMIRE.get()));
        assertTrue(skills.handleSkillToggle(skills.getSkill(MisariaSkills.QUAGMIRE.get()).orElseThrow()));
        assertTrue(skills.learnSkill(MisariaMagics.DETOXIFICATION.get()));
        ManasSkillInstance magic = skills.getSkill(MisariaMagics.DETOXIFICATION.get()).orElseThrow();

        skills.handleSkillPress(magic, 0, 0);
        pressed(magic, caster);
        int casting = MisariaMagics.DETOXIFICATION.get().getCastingTime(magic, caster);
        for (int held = 1; held <= casting + 40 * 2; held++) {
            TestHost.server().tick(1);
            QuagmireSkill.onMagicHeld(magic, caster, held, 0);
        }
        assertEquals(3.0, magic.getOrCreateTag().getDouble(QuagmireSkill.OVERCHARGE_MULTIPLIER), "two 40-tick pulses");
        assertEquals("Overcharge: x3", caster.getReceivedMessages().getLast().getString());

        ServerPlayer target = TestHost.join();
        target.moveTo(400, 64, 3);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        target.setHealth(100);
        DamageSource source = MisariaMagics.DETOXIFICATION.get().createSource(magic, caster, DamageTypes.MAGIC, 0);
        OverchargeCastState.capture(source, magic, caster, 0);
        target.hurt(source, 5);
        assertEquals(85, target.getHealth(), 1e-4);

        skills.handleSkillRelease(magic, 0, 0, false);
        OverchargeCastState.finish(magic, caster);
        assertFalse(OverchargeCastState.isQuagmireCast(magic, caster));
    }

    @Test
    void theChargeStopsAtTheCapAndOnlyProjectilesSpawnedSoonAfterReleaseInheritIt() {
        ServerPlayer caster = TestHost.join();
        caster.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_000_000);
        TensuraStorages.getExistenceFrom(caster).setMagicule(1_000_000);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(caster);
        skills.learnSkill(MisariaSkills.QUAGMIRE.get());
        skills.learnSkill(MisariaMagics.DETOXIFICATION.get());
        ManasSkillInstance magic = skills.getSkill(MisariaMagics.DETOXIFICATION.get()).orElseThrow();
        assertFalse(OverchargeCastState.begin(magic, caster, 0, true), "Quagmire is not toggled");

        skills.handleSkillToggle(skills.getSkill(MisariaSkills.QUAGMIRE.get()).orElseThrow());
        MisariaConfig.VALUES.quagmireOverchargeCap.set(2.0);
        try {
            pressed(magic, caster);
            for (int held = 1; held <= 300; held++) QuagmireSkill.onMagicHeld(magic, caster, held, 0);
        } finally {
            MisariaConfig.VALUES.quagmireOverchargeCap.set(10.0);
        }
        assertEquals(2.0, magic.getOrCreateTag().getDouble(QuagmireSkill.OVERCHARGE_MULTIPLIER));
        OverchargeCastState.finish(magic, caster);

        assertEquals(2.0, OverchargeCastState.carrierMultiplier(carrier(caster, magic)), "within 40 ticks of the release");
        TestHost.server().tick(41);
        assertEquals(1.0, OverchargeCastState.carrierMultiplier(carrier(caster, magic)));
    }

    /** A projectile of the cast, as OverchargeProjectileMixin sees it after setSkill. */
    private static MagicCircle carrier(ServerPlayer caster, ManasSkillInstance magic) {
        MagicCircle carrier = new MagicCircle(caster.level(), caster);
        carrier.setSkill(caster, magic, MisariaMagics.DETOXIFICATION.get(), 0);
        OverchargeCastState.capture(carrier, magic, caster, 0);
        return carrier;
    }

    /** What OverchargeHeldMixin does at the head of onPressed. */
    private static void pressed(ManasSkillInstance magic, ServerPlayer caster) {
        if (OverchargeCastState.begin(magic, caster, 0, true)) {
            EducationGodSkill.beginMagicCast(magic, caster, 0);
            QuagmireSkill.beginMagicCast(magic, caster, 0);
        }
    }
}
