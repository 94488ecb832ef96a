/*
 * Checks the three detoxification tiers. With no one looked at, a cast cures the caster's own
 * harmful effects up to the tier's level and keeps beneficial ones. With someone looked at, it
 * cures that target. Releasing one tick before the chant ends does nothing: no cure, no magicule
 * spent, no cooldown. It reuses the energised, skills and learn helpers from DisturbMagicTest.
 */
package com.misaria.feature.mushoku.magic;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.magic.DisturbMagicTest.*;
import static org.junit.jupiter.api.Assertions.*;

class DetoxificationMagicTest {
    @Test
    void detoxificationCuresTheCastersOwnLowLevelPoisonsWhenNobodyIsLookedAt() {
        ServerPlayer player = energised(TestHost.join(), 100_000);
        // Pitch −90 looks straight up, so no entity is in view and the spell falls back on the
        // caster.
        player.moveTo(300, 64, 0, 0, -90);
        // Amplifier 1 is level 2, which the base tier cures; weakness at amplifier 2 is level 3,
        // beyond it.
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 6000, 1));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 6000, 2));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 6000, 0));

        cast(player, MisariaMagics.DETOXIFICATION.get(), 40);

        assertFalse(player.hasEffect(MobEffects.POISON));
        assertTrue(player.hasEffect(MobEffects.WEAKNESS), "level 3 is beyond the base tier");
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED), "beneficial effects stay");
    }

    @Test
    void eachTierCuresUpToItsLevelOnTheLookedAtTargetAndAShortChantDoesNothing() {
        ServerPlayer target = TestHost.join();
        // The target stands 5 blocks along +z facing back (yaw 180); the healer at z 0 with yaw 0
        // looks straight at it.
        target.moveTo(310, 64, 5, 180, 0);
        ServerPlayer healer = energised(TestHost.join(), 2_000_000);
        healer.moveTo(310, 64, 0, 0, 0);
        // Amplifiers 3, 4 and 40 are levels 4, 5 and 41: the advanced tier reaches level 4 but not
        // 5, and the divine tier clears all.
        target.addEffect(new MobEffectInstance(MobEffects.POISON, 6000, 3));
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 6000, 4));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 6000, 40));

        // 79 ticks is one short of the 80 that complete the advanced chant below.
        ManasSkillInstance advanced = cast(healer, MisariaMagics.ADVANCED_DETOXIFICATION.get(), 79);
        assertTrue(target.hasEffect(MobEffects.POISON), "released one tick early");
        assertEquals(0, advanced.getCoolDown(0));
        assertEquals(2_000_000, energy(healer), 1e-6);

        skills(healer).handleSkillPress(advanced, 0, 0);
        TestHost.server().tick(80);
        skills(healer).handleSkillRelease(advanced, 0, 0, false);
        assertFalse(target.hasEffect(MobEffects.POISON), "level 4");
        assertTrue(target.hasEffect(MobEffects.WITHER), "level 5");
        // A full cast spends 20,000 magicule and leaves a cooldown of 3.
        assertEquals(2_000_000 - 20_000, energy(healer), 1e-6);
        assertEquals(3, advanced.getCoolDown(0));

        cast(healer, MisariaMagics.DIVINE_DETOXIFICATION.get(), 160);
        assertFalse(target.hasEffect(MobEffects.WITHER));
        assertFalse(target.hasEffect(MobEffects.WEAKNESS));
    }

    /**
     * Learns the magic, holds it for the given ticks and releases it, returning the instance so
     * callers can read its cooldown.
     */
    private static ManasSkillInstance cast(ServerPlayer player, ManasSkill magic, int ticks) {
        ManasSkillInstance instance = learn(player, magic);
        skills(player).handleSkillPress(instance, 0, 0);
        TestHost.server().tick(ticks);
        skills(player).handleSkillRelease(instance, 0, 0, false);
        return instance;
    }

    private static double energy(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).getMagicule();
    }
}
