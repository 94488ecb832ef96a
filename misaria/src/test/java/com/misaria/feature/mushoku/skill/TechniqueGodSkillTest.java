/*
 * Exercises three modes of the skill registered as "technique_god_laplace". Mode 0 copies Flame
 * Manipulation from a player 4 blocks away, with at least 25 mastery. Mode 1 opens a
 * skill-creation offer, and a pick from that offer is granted as a created skill with remove time
 * -1. Mode 2 opens a refining menu that doubles output. The second case shows that at full mastery
 * the creation offer also lists Demonic Soul, and picking it marks it as created.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.progression.SkillGrantService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.SkillCreationOffers;
import io.github.manasmods.tensura.menu.RefiningMenu;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class TechniqueGodSkillTest {
    @Test
    void techniqueGodCopiesCreatesAndRefines() {
        ServerPlayer user = energise(TestHost.join(), 100_000), target = TestHost.join();
        user.moveTo(14400.5, 100, 14400.5, 0, 0);
        target.moveTo(14400.5, 100, 14404.5, 0, 0);
        user.setNoGravity(true);
        target.setNoGravity(true);
        skills(target).learnSkill(ExtraSkills.FLAME_MANIPULATION.get());
        ManasSkillInstance god = learn(user, "technique_god_laplace");

        // The loop stops once the copy exists, and it gives up after 30 presses. Clearing mode 0's
        // cooldown before each press allows a copy that does not land on the first press.
        for (int tries = 0; tries < 30 && skills(user).getSkill(ExtraSkills.FLAME_MANIPULATION.get()).isEmpty(); tries++) {
            god.setCoolDown(0, 0);
            skills(user).handleSkillPress(god, 0, 0);
        }
        assertTrue(skills(user).getSkill(ExtraSkills.FLAME_MANIPULATION.get()).orElseThrow().getMastery() >= 25, "copied with mastery");
        // The loop exits right after the successful press, so mode 0's cooldown still holds the
        // full 45 that press set.
        assertEquals(45, god.getCoolDown(0));

        skills(user).handleSkillPress(god, 0, 1);
        ResourceLocation choice = ExtraSkills.MULTILAYER_BARRIER.get().getRegistryName();
        // Mode 1 produces a pending offer, and the pick is made by registry name; a pick with a
        // name outside the choices would not be expected to succeed.
        assertTrue(SkillCreationOffers.offer(user).orElseThrow().choices().contains(choice));
        assertTrue(SkillCreationOffers.pick(user, choice));
        ManasSkillInstance created = skills(user).getSkill(ExtraSkills.MULTILAYER_BARRIER.get()).orElseThrow();
        // A remove time of -1 is what marks the created skill as permanent, as opposed to one that
        // expires.
        assertTrue(SkillGrantService.isCreated(created) && created.getRemoveTime() == -1, "created permanently");
        assertEquals(300, god.getCoolDown(1), "the creation cooldown");

        // This prepares the flint refining that the menu check below relies on, before the menu is
        // opened.
        refineFlintIntoSnowballs();
        skills(user).handleSkillPress(god, 0, 2);
        RefiningMenu<?> menu = assertInstanceOf(RefiningMenu.class, user.containerMenu);
        menu.getInput().setItem(0, new ItemStack(Items.FLINT, 3));
        // The input holds 3 flint, so an output stack of 6 is twice the input count.
        assertEquals(6, menu.getOutput().getItem(0).getCount(), "double output");
    }

    @Test
    void masteredCreationOffersDemonicSoulWhileNobodyHoldsIt() {
        ServerPlayer user = energise(TestHost.join(), 100_000);
        ManasSkillInstance god = learn(user, "technique_god_laplace");
        god.setMastery(god.getMaxMastery());
        skills(user).handleSkillPress(god, 0, 1);
        ResourceLocation demonicSoul = MisariaSkills.DEMONIC_SOUL.get().getRegistryName();
        assertTrue(SkillCreationOffers.offer(user).orElseThrow().choices().contains(demonicSoul));
        assertTrue(SkillCreationOffers.pick(user, demonicSoul));
        assertTrue(SkillGrantService.isCreated(skills(user).getSkill(MisariaSkills.DEMONIC_SOUL.get()).orElseThrow()));
    }
}
