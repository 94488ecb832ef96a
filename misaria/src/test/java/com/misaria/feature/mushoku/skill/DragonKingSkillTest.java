/*
 * Drives the dragon-king skill on one player: intrinsics granted on learning, and a retried
 * appraisal that copies the target's skill. It then checks fear from both a held press and the
 * toggle, a dash to a built wall, and rebirth from a lethal hit. The target stands five blocks
 * ahead along +Z, on the dash's path.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class DragonKingSkillTest {
    @Test
    void dragonKingGrantsIntrinsicsCopiesBlitzesFrightensAndIsReborn() {
        ServerPlayer user = energise(TestHost.join(), 100_000), target = TestHost.join();
        user.moveTo(13200.5, 100, 13200.5, 0, 0);
        target.moveTo(13200.5, 100, 13205.5, 0, 0);
        user.setNoGravity(true);
        target.setNoGravity(true);
        skills(target).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        SkillStorage skills = skills(user);
        ManasSkillInstance king = learn(user, "dragon_king");
        assertTrue(skills.getSkill(IntrinsicSkills.DRAGON_SKIN.get()).isPresent(), "dragon intrinsics");

        // Copying may miss, so up to 80 presses are tried, with the mode 2 cooldown cleared before
        // each one.
        for (int tries = 0; tries < 80 && skills.getSkill(ExtraSkills.MAGIC_SENSE.get()).isEmpty(); tries++) {
            king.setCoolDown(0, 2);
            skills.handleSkillPress(king, 0, 2);
        }
        assertTrue(skills.getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent(), "draconic appraisal copies a skill");
        // After the successful press, mode 2 sits on a cooldown of 10.
        assertEquals(10, king.getCoolDown(2));

        Villager villager = EntityType.VILLAGER.create(user.level());
        villager.moveTo(13203.5, 100, 13200.5, 0, 0);
        villager.setNoGravity(true);
        user.level().addFreshEntity(villager);
        // Mode 0 is held: the press starts the haki, 20 ticks pass, and the release ends it before
        // the toggle is tested.
        skills.handleSkillPress(king, 0, 0);
        TestHost.server().tick(20);
        assertTrue(villager.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)), "held haki");
        skills.handleSkillRelease(king, 0, 0, false);
        // Effects are cleared so fear seen after toggling can only come from the toggled aura.
        villager.removeAllEffects();
        assertTrue(skills.handleSkillToggle(king));
        TestHost.server().tick(1);
        assertTrue(villager.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)), "fear aura");

        // Speed Blitz: from the ground, dash to the wall looked at and hurt the target passed through.
        for (int z = 13199; z <= 13212; z++) user.level().setBlockAndUpdate(new BlockPos(13200, 99, z), Blocks.STONE.defaultBlockState());
        // A two-block wall at z 13210 stops the dash, and the stone floor at y 99 runs from z
        // 13199 to 13212 so the path is ground all the way.
        user.level().setBlockAndUpdate(new BlockPos(13200, 100, 13210), Blocks.STONE.defaultBlockState());
        user.level().setBlockAndUpdate(new BlockPos(13200, 101, 13210), Blocks.STONE.defaultBlockState());
        user.setOnGround(true);
        float health = target.getHealth();
        skills.handleSkillPress(king, 0, 1);
        // 13209.5 is the center of the block just before the wall, past the target at 13205.5.
        assertEquals(13209.5, user.getZ(), 1e-6, "dashed in front of the wall");
        assertTrue(target.getHealth() < health);
        assertTrue(king.onCoolDown(1));

        double before = magicule(user);
        user.hurt(user.damageSources().generic(), 10_000);
        assertTrue(user.isAlive(), "reborn");
        assertEquals(user.getMaxHealth(), user.getHealth());
        // Rebirth restores full health but costs magicules, so the pool ends below its level
        // before the hit.
        assertTrue(magicule(user) < before);
    }
}
