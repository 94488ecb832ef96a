/*
 * Exercises the demon-god skill's capacity bonus and then three press modes in turn, on two
 * floating players. The target stands four blocks ahead along +Z, the way yaw 0 faces. Mode 0
 * strips buffs and seals the target, and mode 1 opens a magic-creation offer that pick accepts.
 * Mode 2 transforms, and a second press of it reverts and starts a cooldown.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.SkillCreationOffers;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class DemonGodSkillTest {
    @Test
    void demonGodDisassemblesFormulasCreatesMagicAndTransforms() {
        ServerPlayer user = energise(TestHost.join(), 100_000), target = TestHost.join();
        user.moveTo(14500.5, 100, 14500.5, 0, 0);
        target.moveTo(14500.5, 100, 14504.5, 0, 0);
        user.setNoGravity(true);
        target.setNoGravity(true);
        ManasSkillInstance god = learn(user, "demon_god_laplace");
        assertEquals(300_000, EnergyHelper.getMaxMagicule(user), 1e-6, "inherited demonic capacity, the aura merged in");
        assertEquals(0.4, user.getAttributeValue(TensuraAttributes.MAGIC_COST_MULTIPLIER), 1e-9, "mana efficiency");

        // A 600-tick speed effect gives the disassembly a buff to remove.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600));
        skills(user).handleSkillPress(god, 0, 0);
        assertFalse(target.hasEffect(MobEffects.MOVEMENT_SPEED), "formula disassembly strips buffs");
        assertTrue(target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC)), "and seals");

        skills(user).handleSkillPress(god, 0, 1);

        assertTrue(SkillCreationOffers.pick(user, MisariaMagics.DETOXIFICATION.get().getRegistryName()));
        assertTrue(skills(user).getSkill(MisariaMagics.DETOXIFICATION.get()).isPresent(), "magic created");

        skills(user).handleSkillPress(god, 0, 2);
        // Going from 300,000 to 500,000 means the doubled share is 200,000 of the capacity, and
        // the other 100,000 is left as it was.
        assertEquals(500_000, EnergyHelper.getMaxMagicule(user), 1e-6, "demon transform doubles the magicule half");
        assertEquals(500_000, magicule(user), 1e-6, "refilled");
        TestHost.server().tick(1);
        assertTrue(user.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION)));
        // With 85 percent of the 10 damage taken away, 1.5 gets through, so health ends 1.5 below
        // the maximum.
        user.hurt(user.damageSources().generic(), 10);
        assertEquals(user.getMaxHealth() - 1.5F, user.getHealth(), 1e-4, "takes 15%");

        // A second press of mode 2 ends the transform, restoring 300,000 and putting that mode on
        // a cooldown of 180.
        skills(user).handleSkillPress(god, 0, 2);
        assertEquals(300_000, EnergyHelper.getMaxMagicule(user), 1e-6);
        assertEquals(180, god.getCoolDown(2));
    }
}
