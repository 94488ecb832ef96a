/*
 * Checks the man-god skill end to end on one player. Learning it grants extra skills, and mode 0
 * makes a nearby villager permanently owned by the player. Modes 3 and 4 then move skills between
 * the player and that servant through skill-creation offers, mode 5 hurts a villager farther away,
 * and the toggle halves incoming damage. The steps must run in this order, because the servant
 * made by mode 0 is both the source for mode 3 and the receiver for mode 4.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.SkillCreationOffers;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;
import static com.misaria.feature.mushoku.skill.MushokuSkillHost.villager;

class ManGodSkillTest {
    @Test
    void manGodSubjugatesFeedsOnItsSubordinateCollapsesTheVoidAndHalvesDamage() {
        // The large magicule and aura pool keeps every mode affordable, and the distant spot keeps
        // this test clear of players placed by other tests.
        ServerPlayer user = energise(TestHost.join(), 100_000);
        user.moveTo(13500.5, 100, 13500.5, 0, 0);
        user.setNoGravity(true);
        ManasSkillInstance god = learn(user, "man_god_hitogami");
        assertTrue(skills(user).getSkill(ResistanceSkills.MAGIC_NULLIFICATION.get()).isPresent(), "nullifications");
        assertTrue(skills(user).getSkill(skill("void_storage")).isPresent(), "inherited extras");

        // The villager stands four blocks along +z, the way the player faces at yaw 0, so mode 0
        // finds it.
        Villager servant = villager(user, 13500.5, 13504.5);
        skills(user).handleSkillPress(god, 0, 0);
        assertEquals(user.getUUID(), TensuraStorages.getExistenceFrom(servant).getPermanentOwner(), "subjugated");
        assertTrue(god.onCoolDown(0));

        skills(servant).learnSkill(ExtraSkills.WATER_MANIPULATION.get());
        // Mode 3 reads the servant's skills, so the servant must learn water manipulation first;
        // the offer must list it and picking it copies it to the player.
        skills(user).handleSkillPress(god, 0, 3);
        assertTrue(SkillCreationOffers.offer(user).orElseThrow().choices().contains(ExtraSkills.WATER_MANIPULATION.get().getRegistryName()));
        assertTrue(SkillCreationOffers.pick(user, ExtraSkills.WATER_MANIPULATION.get().getRegistryName()));
        assertTrue(skills(user).getSkill(ExtraSkills.WATER_MANIPULATION.get()).isPresent(), "food chain received");
        assertTrue(god.onCoolDown(3));
        // Mode 4 works the other way: the picked skill goes to the servant, and this mode's
        // cooldown is checked as exactly 300.
        skills(user).handleSkillPress(god, 0, 4);
        assertTrue(SkillCreationOffers.pick(user, ExtraSkills.LAW_MANIPULATION.get().getRegistryName()));
        assertTrue(skills(servant).getSkill(ExtraSkills.LAW_MANIPULATION.get()).isPresent(), "food chain granted");
        assertEquals(300, god.getCoolDown(4));

        // The enemy is nineteen blocks ahead, and a stone block is set at head height just past it
        // at z 13520.
        Villager enemy = villager(user, 13500.5, 13519.5);
        user.level().setBlockAndUpdate(new BlockPos(13500, 101, 13520), Blocks.STONE.defaultBlockState());
        skills(user).handleSkillPress(god, 0, 5);
        assertTrue(enemy.getHealth() < enemy.getMaxHealth(), "void collapse");
        assertTrue(god.onCoolDown(5));

        // With the toggle on, a generic hit of 4 takes only 2 health, which the assertion checks
        // to within 1e-6.
        assertTrue(skills(user).handleSkillToggle(god));
        user.hurt(user.damageSources().generic(), 4);
        assertEquals(user.getMaxHealth() - 2, user.getHealth(), 1e-6, "incoming damage halved");
    }
}
