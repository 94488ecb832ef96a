/*
 * Checks the per-ability balance controls in ServerBalanceConfig against both the skill registry
 * and live play. Every registered misaria ability needs an acquisition switch, plus one enabled
 * switch per mode, written to its own file. Changing a switch or multiplier must change learning,
 * terrain damage, mode use, damage, cooldown and aura cost. Each changed value is reset in
 * finally, because the config values are shared by every test on the host, and each player is
 * moved to its own far position before abilities fire.
 */
package com.misaria.platform.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.misaria.TestHost;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AbilityPolicyTest {
    @Test
    void everyRegisteredAbilityHasItsControlsInItsFile() {
        Path folder = TestHost.server().getWorldPath(new LevelResource("serverconfig")).resolve("misaria");
        // Only skills in the misaria namespace are counted. The fixed count of 45 means a newly
        // registered ability fails here until the number is raised.
        List<ResourceLocation> ids = SkillAPI.getSkillRegistry().keySet().stream().filter(id -> id.getNamespace().equals("misaria")).toList();
        assertEquals(45, ids.size());
        for (ResourceLocation id : ids) {
            ServerBalanceConfig.Ability ability = ServerBalanceConfig.ability(id);
            assertNotNull(ability, id + " is in the catalog");
            // ConfigLayout.abilityFile maps the skill's path to its file under the folder. The
            // file is loaded from disk, so what is checked is what was written there, not the
            // in-memory value.
            try (CommentedFileConfig file = CommentedFileConfig.of(folder.resolve(ConfigLayout.abilityFile(id.getPath())))) {
                file.load();
                // Acquisition is written as allowed by default for every ability.
                assertEquals(Boolean.TRUE, file.get(ability.allowAcquisition.getPath()), id.toString());
                ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                ManasSkillInstance instance = skill.createDefaultInstance();
                // The skill's own mode count must equal the number of mode sections in the
                // catalog, so a mode added to a skill without a section fails here.
                assertEquals(skill.getModes(instance), ability.modes.size(), id + " has a section for each mode");
                for (int mode = 0; mode < ability.modes.size(); mode++) {
                    List<String> enabled = ability.modes.get(mode).enabled.getPath();
                    // The second-to-last key of each mode's enabled path is the mode id with dots
                    // turned into underscores, so a mode id a.b sits under a key a_b.
                    assertEquals(skill.getModeId(instance, mode).replace('.', '_'), enabled.get(enabled.size() - 2));
                    assertEquals(Boolean.TRUE, file.get(enabled), id + " mode " + mode);
                }
            }
        }
    }

    @Test
    void acquisitionTerrainDamageModesAndDamageFollowThePolicy() {
        ServerPlayer player = TestHost.join();
        player.moveTo(15000.5, 100, 15000.5, 0, 0);
        EnergyHelper.setMaxMagicule(player, 10_000_000);
        Skills skills = SkillAPI.getSkillsFrom(player);
        ServerBalanceConfig.Ability push = ServerBalanceConfig.ability(MisariaMagics.PUSH.getId());
        ServerBalanceConfig.Ability water = ServerBalanceConfig.ability(MisariaSkills.WATER_SAINT.getId());
        // Switches off acquisition and terrain damage for PUSH, and mode 4 of WATER_SAINT. PULL
        // keeps its defaults and serves as the control.
        push.allowAcquisition.set(false);
        push.allowTerrainDamage.set(false);
        water.modes.get(4).enabled.set(false);
        try {
            // learnSkill returns false while acquisition is off, and true for PULL, which is
            // unchanged.
            assertFalse(skills.learnSkill(MisariaMagics.PUSH.get()));
            assertTrue(skills.learnSkill(MisariaMagics.PULL.get()));
            ManasSkillInstance pull = skills.getSkill(MisariaMagics.PULL.get()).orElseThrow();
            assertTrue(grief(pull.getSkill().createDefaultInstance(), player), "pull keeps its terrain damage");
            assertFalse(grief(MisariaMagics.PUSH.get().createDefaultInstance(), player));

            skills.learnSkill(MisariaSkills.WATER_SAINT.get());
            // The request to enable endless current is made while mode 4 is off, so the getter
            // still reads false.
            WaterStyleData.setEndlessCurrentEnabled(player, true);
            assertFalse(WaterStyleData.endlessCurrentEnabled(player), "mode 4 switched off");
        } finally {
            push.allowAcquisition.set(true);
            push.allowTerrainDamage.set(true);
            water.modes.get(4).enabled.set(true);
        }
        // With mode 4 back on, the getter reads true without a new set call. The earlier request
        // was kept, and the switch only masked it.
        assertTrue(WaterStyleData.endlessCurrentEnabled(player));
        // With acquisition restored, PUSH can now be learned.
        assertTrue(skills.learnSkill(MisariaMagics.PUSH.get()));

        Villager villager = EntityType.VILLAGER.create(player.level());
        villager.moveTo(15002.5, 100, 15000.5, 0, 0);
        player.level().addFreshEntity(villager);
        // Mode 0 damage multiplier of 2.5: a hit of 2.0 becomes 2.0 × 2.5 = 5.0 lost health, which
        // the assertion checks.
        push.modes.getFirst().damageMultiplier.set(2.5);
        try {
            DamageSource source = player.damageSources().playerAttack(player);
            // Tagging the damage source with the PUSH instance and mode 0 ties this hit to that
            // mode's multiplier.
            source.tensura$setAbilityInstance(skills.getSkill(MisariaMagics.PUSH.get()).orElseThrow());
            source.tensura$setAbilityMode(0);
            float health = villager.getHealth();
            villager.hurt(source, 2.0F);
            // A float tolerance, because the health values are floats.
            assertEquals(health - 5.0F, villager.getHealth(), 1.0E-4F);
        } finally {
            push.modes.getFirst().damageMultiplier.set(1.0);
        }
    }

    @Test
    void aDisabledModeIsRefusedAndAModesCooldownAndAuraCostFollowItsMultipliers() {
        ServerPlayer player = TestHost.join();
        player.moveTo(15100.5, 100, 15100.5, 0, 0);
        player.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(10_000);
        // Gives the player a full pool of 10,000 aura, so the cost of one flash step can be read
        // off as a difference.
        TensuraStorages.getExistenceFrom(player).setAura(10_000);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.FENCER.get());
        ManasSkillInstance fencer = skills.getSkill(MisariaSkills.FENCER.get()).orElseThrow();
        // The flash step is mode 0 of FENCER.
        ServerBalanceConfig.Mode flashStep = ServerBalanceConfig.mode(MisariaSkills.FENCER.getId(), 0);
        flashStep.enabled.set(false);
        try {
            skills.handleSkillPress(fencer, 0, 0);
            // While the mode is disabled the press moves the player nowhere, so Z is unchanged.
            assertEquals(15100.5, player.getZ(), 1e-6, "the flash step is refused");
            flashStep.enabled.set(true);
            flashStep.cooldownMultiplier.set(3.0);
            flashStep.nativeAuraCostMultiplier.set(0.5);
            // The second press happens inside try. The assertions after finally read the position,
            // cooldown and aura that this press left behind.
            skills.handleSkillPress(fencer, 0, 0);
        } finally {
            flashStep.enabled.set(true);
            flashStep.cooldownMultiplier.set(1.0);
            flashStep.nativeAuraCostMultiplier.set(1.0);
        }
        // The flash step moved the player 8 blocks along +Z, from 15100.5 to 15108.5.
        assertEquals(15108.5, player.getZ(), 1e-6);
        // The cooldown is multiplied by 3.0: a base of 7 seconds becomes 21.
        assertEquals(21, fencer.getCoolDown(0), "7 s x 3");
        // The native aura cost is multiplied by 0.5: a base cost of 300 becomes 150, leaving
        // 9,850.
        assertEquals(10_000 - 150, TensuraStorages.getExistenceFrom(player).getAura(), 1e-6, "300 aura x 0.5");
    }

    /**
     * Fires Tensura's pre-grief event for the instance at the owner's position. The helper returns
     * true unless a listener answers false, so true means terrain damage is allowed.
     */
    private static boolean grief(ManasSkillInstance instance, ServerPlayer owner) {
        return !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(instance, owner.level(), owner, owner.getX(), owner.getY(), owner.getZ()).isFalse();
    }
}
