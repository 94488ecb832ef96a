/*
 * Checks the demonic-soul skill's capacity and cost multiplier, a self-targeted disassembly chosen
 * by sneaking, and a timed transform weaker than the demon god's. Sneaking is on only around the
 * mode 0 press and is turned off right after it.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class DemonicSoulSkillTest {
    @Test
    void demonicSoulCleansesItselfAndTransformsMoreWeaklyThanItsGod() {
        ServerPlayer user = energise(TestHost.join(), 100_000);
        user.moveTo(14600.5, 100, 14600.5, 0, 0);
        user.setNoGravity(true);
        ManasSkillInstance soul = learn(user, "demonic_soul");
        assertEquals(300_000, EnergyHelper.getMaxMagicule(user), 1e-6, "inherited demonic capacity, the aura merged in");
        assertEquals(0.6, user.getAttributeValue(TensuraAttributes.MAGIC_COST_MULTIPLIER), 1e-9, "mana efficiency");

        user.addEffect(new MobEffectInstance(MobEffects.POISON, 600));
        user.setShiftKeyDown(true);
        skills(user).handleSkillPress(soul, 0, 0);
        user.setShiftKeyDown(false);
        assertFalse(user.hasEffect(MobEffects.POISON), "formula disassembly on itself cleanses");

        skills(user).handleSkillPress(soul, 0, 2);
        // 300,000 becomes 400,000: the 200,000 share times 1.5 gives 300,000, plus the untouched
        // 100,000.
        assertEquals(400_000, EnergyHelper.getMaxMagicule(user), 1e-6, "weaker transform: the magicule half x1.5");
        user.hurt(user.damageSources().generic(), 10);
        // Half of the 10 damage gets through, so health ends 5 under the maximum.
        assertEquals(user.getMaxHealth() - 5, user.getHealth(), 1e-4, "takes 50%");
        // 600 ticks, 30 seconds at 20 ticks per second, let the transform lapse by itself without
        // a second press.
        TestHost.server().tick(30 * 20);
        assertEquals(300_000, EnergyHelper.getMaxMagicule(user), 1e-6, "ends after 30 s");
        // A floor rather than an exact value leaves room for cooldown spent while the 600 ticks
        // ran.
        assertTrue(soul.getCoolDown(2) >= 179, "cooldown " + soul.getCoolDown(2));
    }
}
