/*
 * Checks the north god Kalman skill on a player with a million magicule. Learning grants gravity
 * magics. Mode 2 is a held dominion that slows and hurts nearby entities and sets a shorter
 * cooldown if released early. Mode 3 takes over a projectile another player shot, mode 4 sets off
 * a singularity that hurts a villager farther off, and the toggle doubles entity reach. A second
 * player without extra energy fires the projectile.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;
import static com.misaria.feature.mushoku.skill.MushokuSkillHost.sturdyVillager;

class NorthGodKalmanSkillTest {
    @Test
    void northGodDominatesGravityTakesOverProjectilesAndArmsASingularity() {
        ServerPlayer user = energise(TestHost.join(), 1_000_000), shooter = TestHost.join();
        user.moveTo(13700.5, 100, 13700.5, 0, 0);
        shooter.moveTo(13700.5, 100, 13694.5, 0, 0);
        user.setNoGravity(true);
        shooter.setNoGravity(true);
        ManasSkillInstance kalman = learn(user, "north_god_kalman");
        assertTrue(skills(user).getSkill(MisariaMagics.PUSH.get()).isPresent(), "gravity magics granted");

        // The sturdy villager sits five blocks along +x, close enough to be caught by the
        // dominion.
        Villager near = sturdyVillager(user, 13705.5, 13700.5);
        skills(user).handleSkillPress(kalman, 0, 2);
        // After 41 ticks the villager must show both the slow effect and lost health; pressing
        // mode 2 again ends the dominion early.
        TestHost.server().tick(41);
        assertTrue(near.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "dominion slows");
        assertTrue(near.getHealth() < near.getMaxHealth(), "dominion pulse");
        skills(user).handleSkillPress(kalman, 0, 2);
        assertEquals(45, kalman.getCoolDown(2), "early release cooldown");

        skills(user).handleSkillPress(kalman, 0, 3);
        // The shooter stands six blocks behind the user along -z and fires along +z at speed 1.5
        // toward them; after six ticks the user must own the snowball and it must not be removed.
        Snowball snowball = new Snowball(shooter.level(), shooter);
        snowball.shootFromRotation(shooter, 0, 0, 0, 1.5F, 0);
        shooter.level().addFreshEntity(snowball);
        TestHost.server().tick(6);
        assertSame(user, snowball.getOwner(), "taken over");
        assertFalse(snowball.isRemoved());

        Villager far = sturdyVillager(user, 13701.5, 13712.5);
        // A stone column from y 98 to 102 stands at z 13714, just past the villager at z 13712.5.
        for (int y = 98; y <= 102; y++) user.level().setBlockAndUpdate(new BlockPos(13700, y, 13714), Blocks.STONE.defaultBlockState());
        float health = far.getHealth();
        skills(user).handleSkillPress(kalman, 0, 4);
        TestHost.server().tick(20);
        assertTrue(far.getHealth() < health, "singularity core damage");
        assertTrue(kalman.onCoolDown(4));

        assertTrue(skills(user).handleSkillToggle(kalman));
        // The reach is read before the health drops to 40% of the maximum, and after one tick it
        // must be exactly double that reading.
        double reach = user.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        user.setHealth(user.getMaxHealth() * 0.4F);
        TestHost.server().tick(1);
        assertEquals(reach * 2, user.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 1e-9, "boundless reach");
    }
}
