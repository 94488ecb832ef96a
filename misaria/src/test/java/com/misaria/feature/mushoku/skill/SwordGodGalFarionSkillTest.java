/*
 * Runs three press modes of the skill registered as "sword_god_gal_farion" against villagers. Mode
 * 2 freezes a villager 2 blocks to the side and puts that mode on cooldown. Mode 3 arms the next
 * melee hit to apply anti-skill and god-slaying suppression, which lets effects through Abnormal
 * Condition Nullification. Mode 4, after 12 ticks, damages a villager 10 blocks straight ahead and
 * applies spatial blockade. The modes run in order against villagers that stay alive, so each step
 * sees the earlier steps' effects.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;
import static com.misaria.feature.mushoku.skill.MushokuSkillHost.sturdyVillager;

class SwordGodGalFarionSkillTest {
    @Test
    void swordGodFreezesTimeSlaysGodsAndCleavesSpace() {
        ServerPlayer user = energise(TestHost.join(), 1_000_000);
        user.moveTo(13900.5, 100, 13900.5, 0, 0);
        // With gravity off, the user stays at y 100 through the 12-tick wait, so the villager that
        // is 10 blocks ahead along +z (yaw 0) stays in line.
        user.setNoGravity(true);
        ManasSkillInstance sword = learn(user, "sword_god_gal_farion");

        // This villager is 2 blocks along x, beside the user, and it receives both the time freeze
        // and the sealed melee hit.
        Villager close = sturdyVillager(user, 13902.5, 13900.5);
        skills(user).handleSkillPress(sword, 0, 2);
        assertTrue(LongswordTimeFreeze.isFrozen(close), "longsword of light");
        assertTrue(sword.onCoolDown(2));

        skills(user).handleSkillPress(sword, 0, 3);
        // The attack comes after the mode 3 press, so the press has to arm this very hit.
        user.attack(close);
        assertTrue(close.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL)), "god-slaying seal");
        assertTrue(SwordGodGalFarionSkill.isGodSlayingSuppressed(close));
        // Nullification is learnt after the seal, so the poison landing shows that the suppression
        // overrides a resistance the target already holds.
        skills(close).learnSkill(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        assertTrue(close.addEffect(new MobEffectInstance(MobEffects.POISON, 100)), "effects pass its nullification");
        assertTrue(close.getHealth() < close.getMaxHealth(), "hit converted to severance lands");

        Villager ahead = sturdyVillager(user, 13900.5, 13910.5);
        skills(user).handleSkillPress(sword, 0, 4);
        // The cleave is checked only after 12 ticks, so it takes effect over time and not at the
        // press.
        TestHost.server().tick(12);
        assertTrue(ahead.getHealth() < ahead.getMaxHealth(), "spatial cleave");
        assertTrue(ahead.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE)));
    }
}
