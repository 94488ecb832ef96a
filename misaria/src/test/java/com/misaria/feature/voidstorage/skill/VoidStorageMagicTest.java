/*
 * Checks that Void Storage cannot be learned on its own and arrives once Man God is learned. It
 * also checks that a sneaking Man God mode 2 press opens the storage instead of travelling. The
 * storage has 6 pages of 54 slots with stacks of up to 256, and an item placed there is still
 * present after the menu is closed and opened again.
 */
package com.misaria.feature.voidstorage.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VoidStorageMagicTest {
    @Test
    void onlyManGodLearnsItAndSneakingIntoTheVoidOpensSixPagesOfLargeStacks() {
        ServerPlayer player = TestHost.join();
        player.moveTo(37000.5, 100, 37000.5, 0, 0);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        assertFalse(skills.learnSkill(MisariaSkills.VOID_STORAGE.get()), "needs Man God");
        assertTrue(skills.learnSkill(MisariaSkills.MAN_GOD.get()));
        assertTrue(skills.getSkill(MisariaSkills.VOID_STORAGE.get()).isPresent(), "Man God hands it on");
        ManasSkillInstance manGod = skills.getSkill(MisariaSkills.MAN_GOD.get()).orElseThrow();

        player.setShiftKeyDown(true);
        skills.handleSkillPress(manGod, 0, 2);
        SpatialStorageMenu menu = assertInstanceOf(SpatialStorageMenu.class, player.containerMenu);
        // Six pages of 54 slots gives 324 slots in all.
        assertEquals(6 * 54, menu.getContainer().getContainerSize());
        assertEquals(256, menu.getContainer().getMaxStackSize());
        // A stack of 200 snowballs is larger than the usual cap of 16 but within the 256 limit.
        // Slot 100 falls on the second page, which holds slots 54 to 107.
        menu.getContainer().setItem(100, new ItemStack(Items.SNOWBALL, 200));
        player.closeContainer();

        skills.handleSkillPress(manGod, 0, 2);
        menu = assertInstanceOf(SpatialStorageMenu.class, player.containerMenu);
        assertEquals(200, menu.getContainer().getItem(100).getCount());
        // The player is still in the overworld, so this sneaking press did not travel.
        assertEquals(player.level(), TestHost.server().overworld(), "sneaking opens the storage instead of travelling");
    }
}
