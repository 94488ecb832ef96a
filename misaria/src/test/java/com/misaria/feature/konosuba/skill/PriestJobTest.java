/*
 * Tests the priest skills, which spend faith, a resource read and spent through FaithService. One
 * skill's tests cover purification, resurrection and soul sight; the other's cover its granted
 * kit, exorcism and resurrection. A held cast goes press, chant ticks, release, then more ticks
 * for the effect to land. Each check then looks at the faith spent, the cooldown started, the
 * counts recorded in KonosubaData and the state of the spawned targets. Targets float at the
 * caster's height, placed along z in front of it.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.FaithService;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.registry.MisariaParticles;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PriestJobTest {
    @Test
    void archPriestPurifiesResurrectsAndSeesSouls() {
        ServerPlayer priest = TestHost.join();
        priest.setNoGravity(true);
        priest.moveTo(12200.5, 100, 12200.5, 0, 0);
        SkillStorage skills = SkillAPI.getSkillsFrom(priest);
        skills.learnSkill(skill("arch_priest"));
        ManasSkillInstance arch = skills.getSkill(skill("arch_priest")).orElseThrow();
        assertTrue(skills.getSkill(AspectualMagics.HEALING.get()).isPresent(), "base magic granted");
        assertEquals(100.0, FaithService.current(priest), 1e-9, "faith starts full");

        // Purification: hold for the chant, release, and the undead target is purified.
        WitherBoss wither = spawn(EntityType.WITHER, priest, 12203.5);
        // 55 ticks covers the purification chant, the same hold that the purify helper uses.
        skills.handleSkillPress(arch, 0, ArchPriestSkill.PURIFICATION);
        TestHost.server().tick(55);
        skills.handleSkillRelease(arch, 0, ArchPriestSkill.PURIFICATION, false);
        // One purification costs 20 faith, taking it from 100 to 80.
        assertEquals(80.0, FaithService.current(priest), 1e-9, "faith spent");
        assertTrue(arch.onCoolDown(ArchPriestSkill.PURIFICATION));
        // The purification works over time, so 220 ticks pass before the kill is checked.
        TestHost.server().tick(220);
        assertTrue(wither.isDeadOrDying(), "purified");
        assertEquals(1, KonosubaData.count(priest, KonosubaData.PRIEST_PURIFICATIONS));

        // A departed soul shows to soul sight; resurrection brings the body back.
        Villager villager = spawn(EntityType.VILLAGER, priest, 12202.5);
        // Killing the villager leaves behind the soul that soul sight looks for.
        villager.hurt(villager.damageSources().generic(), 1000F);
        // Toggling the skill on enables soul sight; nine ticks later the marker particle must have
        // reached the priest.
        assertTrue(skills.handleSkillToggle(arch));
        TestHost.server().tick(9);
        assertTrue(priest.getReceivedParticles().contains(MisariaParticles.SOUL_AFFORDABLE.get()), "soul marker shown");
        // Resurrection works on the press alone, with no chant or release.
        skills.handleSkillPress(arch, 0, ArchPriestSkill.RESURRECTION);
        // Exactly one living villager remains within five blocks of the priest: the resurrected
        // one.
        assertEquals(1, priest.serverLevel().getEntitiesOfClass(Villager.class, new AABB(priest.blockPosition()).inflate(5), LivingEntity::isAlive).size());
        assertEquals(1, KonosubaData.count(priest, KonosubaData.PRIEST_RESURRECTIONS));
        assertTrue(arch.onCoolDown(ArchPriestSkill.RESURRECTION));
    }

    @Test
    void purificationSpendsFaithOnlyWhenItHasEnoughAndCleansesWhenSneaking() {
        ServerPlayer priest = TestHost.join();
        priest.setNoGravity(true);
        priest.moveTo(12220.5, 100, 12200.5, 0, 0);
        SkillStorage skills = SkillAPI.getSkillsFrom(priest);
        skills.learnSkill(skill("arch_priest"));
        ManasSkillInstance arch = skills.getSkill(skill("arch_priest")).orElseThrow();
        // Sneaking with nothing in sight cleanses the caster itself.
        priest.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        priest.setShiftKeyDown(true);
        purify(skills, arch);
        assertFalse(priest.hasEffect(MobEffects.POISON));
        assertEquals(80.0, FaithService.current(priest), 1e-9);
        // Faith below the cost: nothing happens and no cooldown starts.
        arch.setCoolDown(0, ArchPriestSkill.PURIFICATION);
        // 80 minus 70 leaves 10, below the cost of 20.
        FaithService.consume(priest, 70.0);
        priest.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        purify(skills, arch);
        assertTrue(priest.hasEffect(MobEffects.POISON));
        assertFalse(arch.onCoolDown(ArchPriestSkill.PURIFICATION));
        assertEquals(10.0, FaithService.current(priest), 1e-9);
        assertFalse(FaithService.consume(priest, -1.0), "negative costs are refused");
    }

    @Test
    void waterGoddessGrantsHerKitResurrectsAndExorcises() {
        ServerPlayer aqua = TestHost.join();
        aqua.setNoGravity(true);
        aqua.moveTo(12240.5, 100, 12200.5, 0, 0);
        SkillStorage skills = SkillAPI.getSkillsFrom(aqua);
        skills.learnSkill(skill("water_god_aqua"));
        ManasSkillInstance goddess = skills.getSkill(skill("water_god_aqua")).orElseThrow();
        for (ManasSkill kit : new ManasSkill[]{AspectualMagics.HEALING_RAIN.get(), SpiritualMagics.MEGIDDO.get(),
                ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get(), AspectualMagics.HEALING.get()}) {
            assertTrue(skills.getSkill(kit).isPresent(), "kit: " + kit.getRegistryName());
        }
        // This skill starts with 200 faith, twice the other skill's 100.
        assertEquals(200.0, FaithService.current(aqua), 1e-9);

        // Sacred Exorcism: a held cast on a target, then the holy column strikes it and clears terrain.
        Villager villager = spawn(EntityType.VILLAGER, aqua, 12205.5);
        // The stone sits on the villager's side, one block above the caster's height, for the
        // terrain check.
        BlockPos stone = BlockPos.containing(12242, 101, 12205);
        aqua.serverLevel().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // Mode 2 is the exorcism, held for 40 ticks.
        skills.handleSkillPress(goddess, 0, 2);
        TestHost.server().tick(40);
        skills.handleSkillRelease(goddess, 0, 2, false);
        // Exorcism costs 35 faith, taking it from 200 to 165.
        assertEquals(165.0, FaithService.current(aqua), 1e-9);
        TestHost.server().tick(220);
        assertTrue(villager.isDeadOrDying(), "exorcised");
        assertTrue(aqua.serverLevel().getBlockState(stone).isAir(), "holy disintegration terrain");

        // Goddess resurrection returns the fallen villager.
        skills.handleSkillPress(goddess, 0, 1);
        // Mode 1 resurrects on the press and starts its own cooldown.
        assertTrue(goddess.onCoolDown(1));
        // The search box surrounds where the villager died, with a 2-block margin.
        assertEquals(1, aqua.serverLevel().getEntitiesOfClass(Villager.class, new AABB(villager.blockPosition()).inflate(2), LivingEntity::isAlive).size());
    }

    /**
     * Holds purification for 55 ticks and then releases it.
     */
    private static void purify(SkillStorage skills, ManasSkillInstance arch) {
        skills.handleSkillPress(arch, 0, ArchPriestSkill.PURIFICATION);
        TestHost.server().tick(55);
        skills.handleSkillRelease(arch, 0, ArchPriestSkill.PURIFICATION, false);
    }

    /**
     * Creates the entity at the player's x and y and the given z, turns gravity off and adds it to
     * the level.
     */
    private static <T extends LivingEntity> T spawn(EntityType<T> type, ServerPlayer near, double z) {
        T entity = type.create(near.level());
        entity.moveTo(near.getX(), near.getY(), z, 0, 0);
        entity.setNoGravity(true);
        near.level().addFreshEntity(entity);
        return entity;
    }

    /**
     * Looks up a skill by path in the "misaria" namespace of the skill registry.
     */
    private static ManasSkill skill(String path) {
        return SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("misaria", path));
    }
}
