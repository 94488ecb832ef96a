/*
 * Checks ANTI_REGENERATION. While it lasts, heal does nothing, REGENERATION is refused, and each
 * tick pushes health and magicule back down to the values held when the effect began. After it
 * expires, healing works again. The second test shows the effect lets a harmful effect through the
 * immunity that FIGHTING_GOD's golden armor gives.
 */
package com.misaria.feature.mushoku.effect;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AntiRegenerationEffectTest {
    @Test
    void whileItLastsNothingRestoresHealthOrEnergyAndRegenerationIsRefused() {
        ServerPlayer player = TestHost.join();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1000);
        TensuraStorages.getExistenceFrom(player).setMagicule(400);
        player.setHealth(12);
        // 40 ticks at amplifier 0; health 12 and magicule 400 at this point are the ceilings the
        // later asserts expect.
        assertTrue(player.addEffect(new MobEffectInstance(MisariaMobEffects.ANTI_REGENERATION, 40, 0)));

        player.heal(5);
        assertEquals(12, player.getHealth());
        assertFalse(player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1)));
        // Setting values directly bypasses heal, so the next tick has to lower them: health 18
        // goes back to 12, magicule 900 back to 400.
        player.setHealth(18);
        TensuraStorages.getExistenceFrom(player).setMagicule(900);
        TestHost.server().tick(1);
        assertEquals(12, player.getHealth(), 1e-6, "set back to the ceiling");
        assertEquals(400, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6);

        // One tick has already passed, so 40 more run past the 40-tick duration.
        TestHost.server().tick(40);
        assertFalse(AntiRegenerationEffect.isActive(player));
        player.heal(5);
        // With the effect gone, heal works normally: 12 + 5 = 17.
        assertEquals(17, player.getHealth(), 1e-6);
    }

    @Test
    void itForcesHarmfulEffectsThroughTheGoldenArmorImmunity() {
        ServerPlayer player = TestHost.join();
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.FIGHTING_GOD.get());
        // Press 0 on FIGHTING_GOD puts on the golden armor, which refuses poison next.
        skills.handleSkillPress(skills.getSkill(MisariaSkills.FIGHTING_GOD.get()).orElseThrow(), 0, 0);
        assertFalse(player.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0)), "the golden armor refuses it");
        player.addEffect(new MobEffectInstance(MisariaMobEffects.ANTI_REGENERATION, 200, 0));
        // The same poison is accepted once anti-regeneration is present.
        assertTrue(player.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0)));
    }
}
