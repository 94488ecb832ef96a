/*
 * Checks the skill registered as "trickster". Learning it grants a mastered Gravity Manipulation
 * and knockback resistance, and a 6-point fall hit leaves health at full. Mode 0 spawns a decoy
 * that a 200-health villager targets, makes the user invisible, dashes the user forward through
 * the villager, damages it and spends aura. Mode 1 arms a counter: the next melee hit is
 * cancelled, and the attacker takes damage and confusion. Both players float with gravity off at y
 * 100, so positions stay fixed between steps.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class TricksterSkillTest {
    @Test
    void tricksterFeintsWithADecoyCountersAHitAndIgnoresFalls() {
        ServerPlayer user = energise(TestHost.join(), 100_000), attacker = TestHost.join();
        user.moveTo(13600.5, 100, 13600.5, 0, 0);
        attacker.moveTo(13600.5, 100, 13598.5, 0, 0);
        user.setNoGravity(true);
        attacker.setNoGravity(true);
        ManasSkillInstance trickster = learn(user, "trickster");
        assertTrue(skills(user).getSkill(ExtraSkills.GRAVITY_MANIPULATION.get()).orElseThrow().isMastered(user));
        // A knockback resistance above 0 is the only sign checked for the gravity adaptation.
        assertTrue(user.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) > 0, "gravity adaptation");

        // A fall hit of 6 on a full-health user must leave health at its maximum.
        user.hurt(user.damageSources().fall(), 6);
        assertEquals(user.getMaxHealth(), user.getHealth(), "no fall damage");

        // The villager is 2 blocks ahead along +z, the way the user faces at yaw 0, so the forward
        // dash passes it. Its 200 health keeps it alive through the crossing hit.
        Villager mob = EntityType.VILLAGER.create(user.level());
        mob.moveTo(13600.5, 100, 13602.5, 0, 0);
        mob.setNoGravity(true);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        mob.setHealth(200);
        user.level().addFreshEntity(mob);
        // Aura is read before the press so that the payment can be checked as a drop.
        double aura = TensuraStorages.getExistenceFrom(user).getAura();
        skills(user).handleSkillPress(trickster, 0, 0);
        // The decoy is found by searching a box 10 blocks around the user; any clone in that box
        // is taken.
        CloneEntity decoy = user.level().getEntitiesOfClass(CloneEntity.class, new AABB(13590, 90, 13590, 13610, 110, 13610), c -> true)
                .stream().findFirst().orElseThrow();
        assertEquals(decoy, mob.getTarget(), "aggro goes to the decoy");
        assertTrue(user.hasEffect(MobEffects.INVISIBILITY));
        // The user started at z 13600.5, so a z above 13601 means the user dashed at least half a
        // block forward.
        assertTrue(user.getZ() > 13601, "dashed forward");
        assertTrue(mob.getHealth() < mob.getMaxHealth(), "crossed target hit");
        assertTrue(TensuraStorages.getExistenceFrom(user).getAura() < aura, "aura paid");

        // The attacker is 2 blocks behind, at z 13598.5, when the counter is armed with mode 1.
        skills(user).handleSkillPress(trickster, 0, 1);
        float health = user.getHealth();
        attacker.attack(user);
        // Health is read after arming and before the hit, so an equal value means the hit was
        // fully cancelled.
        assertEquals(health, user.getHealth(), "countered hit is cancelled");
        assertTrue(attacker.getHealth() < attacker.getMaxHealth());
        assertTrue(attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION)));
    }
}
