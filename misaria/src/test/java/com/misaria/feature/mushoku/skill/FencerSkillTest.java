/*
 * Checks the fencer skill with an iron sword in hand and the toggle on. It tests a charged
 * drawing-stance strike that also bleeds, mode 0's flash step through a villager, and mode 1's
 * series of strikes. Each villager comes from sturdyVillager and stands where that step's check
 * needs it.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;
import static com.misaria.feature.mushoku.skill.MushokuSkillHost.sturdyVillager;

class FencerSkillTest {
    @Test
    void fencerDrawsAndBleedsFlashStepsAndStrikesATempest() {
        ServerPlayer user = energise(TestHost.join(), 100_000);
        user.moveTo(13800.5, 100, 13800.5, 0, 0);
        user.setNoGravity(true);
        user.getInventory().setItem(user.getInventory().selected, new ItemStack(Items.IRON_SWORD));
        ManasSkillInstance fencer = learn(user, "fencer");
        assertTrue(skills(user).handleSkillToggle(fencer));

        Villager drawn = sturdyVillager(user, 13803.5, 13801.5);
        // 161 ticks let the drawing stance build before the first hit; the second hit, with the
        // stance spent, gives the plain damage.
        TestHost.server().tick(161);
        float drawing = hit(user, drawn), plain = hit(user, drawn);
        assertEquals(4 * plain, drawing, 1e-3, "a strike from the drawing stance");
        float afterHits = drawn.getHealth();
        // 21 more ticks give the bleed time to deal damage after the hits.
        TestHost.server().tick(21);
        assertTrue(drawn.getHealth() < afterHits, "bleed");

        Villager crossed = sturdyVillager(user, 13800.5, 13804.5);
        skills(user).handleSkillPress(fencer, 0, 0);
        // The step carries the user 8 blocks, from 13800.5 through the villager at 13804.5.
        assertEquals(13808.5, user.getZ(), 1e-6, "flash step");
        assertTrue(crossed.getMaxHealth() - crossed.getHealth() >= 100, "dash damage");
        assertTrue(fencer.onCoolDown(0));

        Villager target = sturdyVillager(user, 13800.5, 13811.5);
        skills(user).handleSkillPress(fencer, 0, 1);
        float first = target.getHealth();
        TestHost.server().tick(10);
        assertTrue(target.getHealth() < first && first < target.getMaxHealth(), "a series of strikes");
    }

    /**
     * Clears the target's invulnerability frames first so back-to-back hits each land, then
     * returns the health lost.
     */
    private static float hit(ServerPlayer user, Villager target) {
        float before = target.getHealth();
        target.invulnerableTime = 0;
        user.attack(target);
        return before - target.getHealth();
    }
}
