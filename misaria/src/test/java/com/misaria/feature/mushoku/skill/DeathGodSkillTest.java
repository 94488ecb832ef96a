/*
 * Checks the death_god_randolph skill, learned through the MushokuSkillHost helpers. Press 2 gives
 * a nearby villager ANTI_SKILL, PARALYSIS and ANTI_REGENERATION and lowers its health. Press 3
 * applies WITHER, and press 4 prepares an evade: the next melee hit does no damage, the user and
 * attacker swap places, and the attacker gets CONFUSION. A kill by the user is expected to raise
 * the user's maximum health.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class DeathGodSkillTest {
    @Test
    void deathGodSilencesWithItsVoiceWithersWithRequiemDancesAndFeasts() {
        ServerPlayer user = energise(TestHost.join(), 1_000_000), attacker = TestHost.join();
        // No gravity keeps everyone at exact positions, so the swap can be checked with equals.
        user.moveTo(14100.5, 100, 14100.5, 0, 0);
        attacker.moveTo(14100.5, 100, 14098.5, 0, 0);
        user.setNoGravity(true);
        attacker.setNoGravity(true);
        ManasSkillInstance death = learn(user, "death_god_randolph");

        Villager victim = EntityType.VILLAGER.create(user.level());
        victim.moveTo(14103.5, 100, 14100.5, 0, 0);
        victim.setNoGravity(true);
        // 5000 health keeps the victim alive through press 2; the assert only needs it to drop
        // below 5000.
        victim.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5000);
        victim.setHealth(5000);
        user.level().addFreshEntity(victim);
        skills(user).handleSkillPress(death, 0, 2);
        assertTrue(victim.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL)), "voice of the abyss");
        assertTrue(victim.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)));
        assertTrue(victim.hasEffect(MisariaMobEffects.ANTI_REGENERATION));
        assertTrue(victim.getHealth() < 5000);

        // Effects are cleared so the WITHER check reflects press 3 alone.
        victim.removeAllEffects();
        skills(user).handleSkillPress(death, 0, 3);
        assertTrue(victim.hasEffect(MobEffects.WITHER), "requiem aura");
        skills(user).handleSkillPress(death, 0, 3);

        skills(user).handleSkillPress(death, 0, 4);
        // Positions are recorded before the hit so the swap can be compared afterwards.
        Vec3 where = user.position(), from = attacker.position();
        attacker.attack(user);
        assertEquals(user.getMaxHealth(), user.getHealth(), "phantom dance evades");
        assertEquals(from, user.position(), "and swaps places");
        assertEquals(where, attacker.position());
        assertTrue(attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION)));

        double health = user.getMaxHealth();
        // Invulnerability frames are cleared so the 100,000 damage lands. playerAttack attributes
        // the kill to the user, which the feast check needs.
        victim.invulnerableTime = 0;
        victim.hurt(user.damageSources().playerAttack(user), 100_000);
        assertTrue(victim.isDeadOrDying());
        assertTrue(user.getMaxHealth() > health, "death's feast");
    }
}
