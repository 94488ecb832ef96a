/*
 * Runs the two explosion skills end to end on the test server. Each test gives a caster a set
 * magicule reserve and learns a skill from the "misaria" registry. It then presses and releases
 * the skill over scripted tick counts and checks the reserve spent, the cooldown, the recorded
 * counters, and the effect on nearby villagers and blocks. The helpers float the caster at y 100
 * over a stone block at y 95 and float villagers at y 96, so blast reach and terrain damage can be
 * read from fixed positions.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.platform.compat.TensuraEnergyAccess;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ExplosionJobTest {
    @Test
    void wizardChantsAnExplosionThatDrainsHalfTheReserveAndLevelsTheGround() {
        // A reserve of 200,000 lets the later successful cast spend exactly half of it. The first
        // attempt runs below the minimum on purpose.
        ServerPlayer wizard = caster(12400.5, 200_000);
        SkillStorage skills = SkillAPI.getSkillsFrom(wizard);
        skills.learnSkill(skill("wizard"));
        ManasSkillInstance explosion = skills.getSkill(skill("wizard")).orElseThrow();
        // This is the stone block the caster helper placed under the player; it must be air by the
        // end of the test.
        BlockPos ground = BlockPos.containing(wizard.getX(), 95, wizard.getZ());
        // Six blocks away along z, close enough to be caught in the blast.
        Villager villager = villager(wizard, 6);

        // Below the minimum reserve the chant never starts.
        TensuraEnergyAccess.setMagicule(wizard, 40_000);
        skills.handleSkillPress(explosion, 0, WizardSkill.EXPLOSION);
        // 65 ticks is long enough for a full chant, as the third press shows, so this attempt
        // fails only because of the low reserve.
        TestHost.server().tick(65);
        skills.handleSkillRelease(explosion, 0, WizardSkill.EXPLOSION, false);
        assertEquals(40_000, TensuraEnergyAccess.getMagicule(wizard), 1e-6);
        // The last chat message must carry a translatable key; if the content is anything else,
        // the cast throws and the test fails.
        assertEquals("message.misaria.explosion.magicules_required", ((TranslatableContents) wizard.getReceivedMessages().getLast().getContents()).getKey());
        assertFalse(explosion.onCoolDown(WizardSkill.EXPLOSION));
        TensuraEnergyAccess.setMagicule(wizard, 200_000);
        // Released before the chant ends: nothing is spent.
        skills.handleSkillPress(explosion, 0, WizardSkill.EXPLOSION);
        // 30 ticks falls short of the chant, so this release cancels the cast.
        TestHost.server().tick(30);
        skills.handleSkillRelease(explosion, 0, WizardSkill.EXPLOSION, false);
        assertEquals(200_000, TensuraEnergyAccess.getMagicule(wizard), 1e-6);

        skills.handleSkillPress(explosion, 0, WizardSkill.EXPLOSION);
        TestHost.server().tick(65);
        skills.handleSkillRelease(explosion, 0, WizardSkill.EXPLOSION, false);
        // Half of 200,000 is spent, leaving 100,000.
        assertEquals(100_000, TensuraEnergyAccess.getMagicule(wizard), 1e-6, "half the reserve");
        // The amount spent, 100,000, is also recorded on the caster's data.
        assertEquals(100_000, KonosubaData.amount(wizard, KonosubaData.EXPLOSION_MAGICULES), 1e-6);
        assertTrue(explosion.onCoolDown(WizardSkill.EXPLOSION));
        assertTrue(wizard.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)), "aftermath");
        // The blast lands after the release, so the kill and terrain checks wait another 90 ticks.
        TestHost.server().tick(90);
        assertTrue(villager.isDeadOrDying(), "caught in the blast");
        assertEquals(1, KonosubaData.count(wizard, KonosubaData.EXPLOSION_KILLS));
        assertTrue(wizard.serverLevel().getBlockState(ground).isAir(), "terrain destroyed");
        // The bonus shows as a regeneration multiplier above its neutral value of 1.0.
        assertTrue(wizard.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER) > 1.0, "regeneration bonus");
    }

    @Test
    void explosionGoddessFocusesAndOverdrives() {
        ServerPlayer megumin = caster(12500.5, 1_000_000);
        SkillStorage skills = SkillAPI.getSkillsFrom(megumin);
        skills.learnSkill(skill("explosion_god_megumin"));
        ManasSkillInstance goddess = skills.getSkill(skill("explosion_god_megumin")).orElseThrow();
        // The extra skills are checked after one server tick, not straight after learning.
        TestHost.server().tick(1);
        assertTrue(skills.getSkill(AspectualMagics.EXPLOSION.get()).isPresent(), "explosion kit");
        assertTrue(skills.getSkill(ExtraSkills.FLAME_MANIPULATION.get()).isPresent());
        // The target's EP is kept high so it is hurt rather than executed outright.
        Villager near = villager(megumin, 5), far = villager(megumin, 14);
        near.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_000_000);
        far.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_000_000);

        // Focused: a quarter of the reserve, a fixed 10-block radius.
        skills.handleSkillPress(goddess, 0, 1);
        // Mode 1 is the focused cast.
        TestHost.server().tick(55);
        skills.handleSkillRelease(goddess, 0, 1, false);
        // A quarter of 1,000,000 is 250,000, leaving 750,000.
        assertEquals(750_000, TensuraEnergyAccess.getMagicule(megumin), 1e-6);
        TestHost.server().tick(80);
        assertTrue(near.isDeadOrDying());
        // The near villager at 5 blocks dies, while the far one at 14 blocks lies outside the
        // 10-block radius and keeps full health.
        assertEquals(far.getMaxHealth(), far.getHealth(), "outside the focused radius");

        // Crimson Overdrive: 60 of 120 compression ticks after the chant ease out to 0.75 power,
        // which spends 0.5 + 0.5 * 0.75 of the reserve.
        megumin.serverLevel().setBlock(BlockPos.containing(megumin.getX(), 95, megumin.getZ()), Blocks.STONE.defaultBlockState(), 3);
        // Mode 2 is the overdrive, held for 110 ticks before release.
        skills.handleSkillPress(goddess, 0, 2);
        TestHost.server().tick(110);
        skills.handleSkillRelease(goddess, 0, 2, false);
        // 0.875 of 750,000 is 656,250 spent, leaving 93,750, which equals 750,000 * 0.125. The
        // tolerance of 1.0 absorbs rounding.
        assertEquals(750_000 * 0.125, TensuraEnergyAccess.getMagicule(megumin), 1.0);
        TestHost.server().tick(125);
        assertTrue(far.isDeadOrDying(), "the overdrive reaches further");
    }

    /**
     * Joins a test player and holds it at (x, 100, 12400.5) with gravity off. It sets both max and
     * current magicules to the given amount and puts stone at y 95 below it. The z coordinate is
     * the same for every caller.
     */
    private static ServerPlayer caster(double x, double magicules) {
        ServerPlayer player = TestHost.join();
        player.setNoGravity(true);
        player.moveTo(x, 100, 12400.5, 0, 90);
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(magicules);
        TensuraEnergyAccess.setMagicule(player, magicules);
        player.serverLevel().setBlock(BlockPos.containing(x, 95, 12400.5), Blocks.STONE.defaultBlockState(), 3);
        return player;
    }

    /**
     * Spawns a villager with gravity off at y 96, dz blocks along z from the player, so dz sets
     * its horizontal distance from the caster.
     */
    private static Villager villager(ServerPlayer near, double dz) {
        Villager villager = EntityType.VILLAGER.create(near.level());
        villager.setNoGravity(true);
        villager.moveTo(near.getX(), 96, near.getZ() + dz, 0, 0);
        near.level().addFreshEntity(villager);
        return villager;
    }

    /**
     * Looks up a skill by path in the "misaria" namespace of the skill registry.
     */
    private static ManasSkill skill(String path) {
        return SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("misaria", path));
    }
}
