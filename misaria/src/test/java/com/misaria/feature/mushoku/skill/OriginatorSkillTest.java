/*
 * Checks the originator skill. Mode 0 copies a skill from a player four blocks ahead, retrying
 * through the chance until it lands. It marks the copy with a tag, leaves its mastery at zero,
 * records progress and sets a cooldown of 60. Mode 2 opens a refining menu that turns one flint
 * into one snowball. The skill's spatial storage refines two units per tick. The storage is saved
 * and read again through the skill, so what is checked is what the tick wrote.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.RefiningMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class OriginatorSkillTest {
    @Test
    void originatorCopiesAndRefinesAtItsLesserRate() {
        ServerPlayer user = energise(TestHost.join(), 100_000), target = TestHost.join();
        user.moveTo(14800.5, 100, 14800.5, 0, 0);
        target.moveTo(14800.5, 100, 14804.5, 0, 0);
        user.setNoGravity(true);
        target.setNoGravity(true);
        skills(target).learnSkill(ExtraSkills.WATER_MANIPULATION.get());
        ManasSkillInstance originator = learn(user, "originator");

        // Copying is chance-based, so the cooldown is cleared before each press, with up to 60
        // presses, and the loop stops as soon as the skill is held.
        for (int tries = 0; tries < 60 && skills(user).getSkill(ExtraSkills.WATER_MANIPULATION.get()).isEmpty(); tries++) {
            originator.setCoolDown(0, 0);
            skills(user).handleSkillPress(originator, 0, 0);
        }
        ManasSkillInstance copied = skills(user).getSkill(ExtraSkills.WATER_MANIPULATION.get()).orElseThrow();
        assertTrue(copied.getOrCreateTag().getBoolean(TechniqueGodSkill.ORIGINATOR_COPIED_TECHNIQUE));
        assertEquals(0, copied.getMastery(), "mastery left as it was");
        assertEquals(1, MisariaPlayerData.progress(user, "originator_copied"));
        assertEquals(60, originator.getCoolDown(0));

        // The flint recipe must be added before the menu opens, or the menu has nothing to match.
        refineFlintIntoSnowballs();
        skills(user).handleSkillPress(originator, 0, 2);
        RefiningMenu<?> menu = assertInstanceOf(RefiningMenu.class, user.containerMenu);
        menu.getInput().setItem(0, new ItemStack(Items.FLINT, 3));
        // Three flint in input slot 0 must show three snowballs in output slot 0, one per flint.
        assertEquals(3, menu.getOutput().getItem(0).getCount(), "single output");

        OriginatorSkill refinery = (OriginatorSkill) originator.getSkill();
        SpatialStorageContainer storage = refinery.getSpatialStorage(originator, user.registryAccess());
        storage.setItem(11, new ItemStack(Items.FLINT, 10));
        // Slot 11 holds the input and slot 19 the output; the container is saved back so the tick
        // works on these items.
        refinery.saveContainer(originator, user, storage);
        TestHost.server().tick(1);
        // The storage is read again after the tick; 10 flint becoming 8 flint and 2 snowballs
        // shows two steps in that tick.
        storage = refinery.getSpatialStorage(originator, user.registryAccess());
        assertEquals(2, storage.getItem(19).getCount(), "two refining steps a tick");
        assertEquals(8, storage.getItem(11).getCount());
    }
}
