/*
 * Tests the golden-shell skill: the body scale it gives on learning, regeneration while toggled,
 * and mode 1 absorbing one attack. It also checks mode 0's ground slam and a melee boost. The
 * attacker stands two blocks behind along -Z, and the slam target stands five ahead.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;
import static com.misaria.feature.mushoku.skill.MushokuSkillHost.sturdyVillager;

class GoldenShellSkillTest {
    @Test
    void goldenShellGrowsRegeneratesAbsorbsHitsAndSlamsTheGround() {
        ServerPlayer user = energise(TestHost.join(), 100_000), attacker = TestHost.join();
        user.moveTo(14200.5, 100, 14200.5, 0, 0);
        attacker.moveTo(14200.5, 100, 14198.5, 0, 0);
        user.setNoGravity(true);
        attacker.setNoGravity(true);
        ManasSkillInstance shell = learn(user, "golden_shell");
        assertEquals(5.0 / 3.0, user.getAttributeValue(Attributes.SCALE), 1e-6, "body scale");

        // Health drops to 10 so the 81 ticks of regeneration have room to show.
        user.setHealth(10);
        assertTrue(skills(user).handleSkillToggle(shell));
        TestHost.server().tick(81);
        assertTrue(user.getHealth() > 10, "metallic regeneration");

        user.setHealth(user.getMaxHealth());
        skills(user).handleSkillPress(shell, 0, 1);
        attacker.attack(user);
        assertEquals(user.getMaxHealth(), user.getHealth(), "kinetic absorb nullifies the hit");
        assertTrue(shell.onCoolDown(1));

        Villager target = sturdyVillager(user, 14200.5, 14205.5);
        // The user is marked on ground before mode 0 is pressed, and 11 ticks pass before the
        // damage is read.
        user.setOnGround(true);
        skills(user).handleSkillPress(shell, 0, 0);
        TestHost.server().tick(11);
        assertTrue(target.getHealth() <= target.getMaxHealth() - 200, "heavy impact");
        assertTrue(target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)), "stagger");

        Villager struck = sturdyVillager(user, 14202.5, 14200.5);
        user.attack(struck);
        // The villager two blocks along X takes 1.5 times the attack damage attribute, within
        // 0.001.
        assertEquals(user.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5, struck.getMaxHealth() - struck.getHealth(), 1e-3, "melee boost");
    }
}
