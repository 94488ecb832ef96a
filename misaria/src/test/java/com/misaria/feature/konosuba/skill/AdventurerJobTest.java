/*
 * Runs the Adventurer skill's modes on live players and mobs: skill theft, pickpocketing, lurking,
 * the deadly backstab and the passives, then the rules that stop a skill theft. The steal helper
 * reads success from the thief's own skill list. The pet and ally checks depend on the cooldown
 * being reset or left unspent between presses, so the steps must run in the order written.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.TestHost;
import com.misaria.platform.config.CopyRulesConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AdventurerJobTest {
    @Test
    void adventurerStealsPickpocketsLurksBackstabsAndDodges() {
        ServerPlayer thief = TestHost.join(), victim = TestHost.join();
        thief.moveTo(12000.5, 100, 12000.5, 0, 0);
        // The victim stands 3 blocks along +z, which is where the thief faces at yaw 0.
        victim.moveTo(12000.5, 100, 12003.5, 0, 0);
        SkillAPI.getSkillsFrom(victim).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        victim.getInventory().setItem(12, new ItemStack(Items.SNOWBALL, 3));
        SkillStorage skills = SkillAPI.getSkillsFrom(thief);
        assertTrue(skills.learnSkill(skill("adventurer")));
        ManasSkillInstance adventurer = skills.getSkill(skill("adventurer")).orElseThrow();
        // One tick applies the passive dodge and luck.
        TestHost.server().tick(1);
        assertTrue(thief.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE).getValue() > 0, "passive dodge");
        assertTrue(thief.hasEffect(MobEffects.LUCK), "passive luck");

        skills.handleSkillPress(adventurer, 0, AdventurerSkill.STEAL_SKILL);
        assertTrue(skills.getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent(), "skill stolen");
        // The victim loses the skill, so the theft moves it instead of copying it.
        assertTrue(SkillAPI.getSkillsFrom(victim).getSkill(ExtraSkills.MAGIC_SENSE.get()).isEmpty(), "players are stolen from by default");
        assertTrue(adventurer.onCoolDown(AdventurerSkill.STEAL_SKILL));
        skills.handleSkillPress(adventurer, 0, AdventurerSkill.PICKPOCKET);
        assertEquals(3, thief.getInventory().countItem(Items.SNOWBALL), "item taken");
        assertEquals(0, victim.getInventory().countItem(Items.SNOWBALL));

        skills.handleSkillPress(adventurer, 0, AdventurerSkill.LURK);
        // Two ticks let lurk apply invisibility and presence concealment.
        TestHost.server().tick(2);
        assertTrue(thief.hasEffect(MobEffects.INVISIBILITY));
        assertTrue(thief.getAttribute(TensuraAttributes.PRESENCE_CONCEALMENT).getValue() > 0);
        skills.handleSkillPress(adventurer, 0, AdventurerSkill.LURK);
        // A second press ends lurk at once and starts its cooldown.
        assertFalse(thief.hasEffect(MobEffects.INVISIBILITY), "pressing again ends lurk");
        assertTrue(adventurer.onCoolDown(AdventurerSkill.LURK));

        Villager villager = spawnVillager(thief, 12003.5);
        // The victim moves away, which leaves the villager as the one in front.
        victim.moveTo(12010.5, 100, 12010.5, 0, 0);
        float health = villager.getHealth();
        skills.handleSkillPress(adventurer, 0, AdventurerSkill.DEADLY_BACKSTAB);
        // The villager faces +z, so the spot right behind it is 1.05 lower in z.
        assertEquals(villager.getZ() - 1.05, thief.getZ(), 1e-6, "appears right behind the target");
        TestHost.server().tick(5);
        // The damage arrives within 5 ticks of the teleport.
        assertTrue(villager.getHealth() < health, "backstab lands");
        villager.discard();
    }

    @Test
    void theftSkipsUniqueSkillsPetsAndAlliesAndWaitsForItsCooldown() {
        ServerPlayer thief = TestHost.join(), victim = TestHost.join();
        thief.moveTo(12020.5, 100, 12000.5, 0, 0);
        victim.moveTo(12020.5, 100, 12003.5, 0, 0);
        SkillStorage skills = SkillAPI.getSkillsFrom(thief);
        skills.learnSkill(skill("adventurer"));
        ManasSkillInstance adventurer = skills.getSkill(skill("adventurer")).orElseThrow();
        // Adventurer takes only common, extra and intrinsic skills.
        SkillAPI.getSkillsFrom(victim).learnSkill(skill("wizard"));
        assertFalse(steal(skills, adventurer, skill("wizard")), "unique skills are out of reach");
        // A theft that takes nothing starts no cooldown, so the next press can still steal.
        assertFalse(adventurer.onCoolDown(AdventurerSkill.STEAL_SKILL), "a failed theft costs no cooldown");

        // A named mob is a pet: with the switch on, its skills are protected.
        victim.moveTo(12030.5, 100, 12030.5, 0, 0);
        Villager pet = spawnVillager(thief, 12003.5);
        pet.setCustomName(Component.literal("Rex"));
        SkillAPI.getSkillsFrom(pet).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        CopyRulesConfig.PROTECT_PET_SKILLS.set(true);
        try {
            assertFalse(steal(skills, adventurer, ExtraSkills.MAGIC_SENSE.get()), "pet protection");
        } finally {
            CopyRulesConfig.PROTECT_PET_SKILLS.set(false);
        }
        // With protection off the same press steals, and that puts STEAL_SKILL on cooldown.
        assertTrue(steal(skills, adventurer, ExtraSkills.MAGIC_SENSE.get()), "unprotected pet");
        // The cooldown holds further thefts back until it runs out.
        SkillAPI.getSkillsFrom(pet).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        // Forgetting the skill stops an old copy from reading as a new theft in the helper.
        skills.forgetSkill(ExtraSkills.MAGIC_SENSE.get());
        assertFalse(steal(skills, adventurer, ExtraSkills.MAGIC_SENSE.get()), "on cooldown");
        // The reset lets the ally checks below start ready.
        adventurer.setCoolDown(0, AdventurerSkill.STEAL_SKILL);
        pet.discard();

        // An ally is never robbed.
        victim.moveTo(12020.5, 100, 12003.5, 0, 0);
        SkillAPI.getSkillsFrom(victim).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        TestHost.run(TestHost.op(thief), "misaria ally add " + victim.getGameProfile().getName());
        // Ally protection leaves the cooldown unspent, so the press after removal succeeds.
        assertFalse(steal(skills, adventurer, ExtraSkills.MAGIC_SENSE.get()), "ally protection");
        TestHost.run(thief, "misaria ally remove " + victim.getGameProfile().getName());
        assertTrue(steal(skills, adventurer, ExtraSkills.MAGIC_SENSE.get()));
    }

    private static boolean steal(SkillStorage skills, ManasSkillInstance adventurer, ManasSkill wanted) {
        // Presses STEAL_SKILL and reports whether the thief now holds the wanted skill, whoever
        // held it before.
        skills.handleSkillPress(adventurer, 0, AdventurerSkill.STEAL_SKILL);
        return skills.getSkill(wanted).isPresent();
    }

    private static Villager spawnVillager(ServerPlayer near, double z) {
        Villager villager = EntityType.VILLAGER.create(near.level());
        villager.moveTo(near.getX(), near.getY(), z, 0, 0);
        near.level().addFreshEntity(villager);
        return villager;
    }

    private static ManasSkill skill(String path) {
        return SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("misaria", path));
    }
}
