/*
 * Tests Gravity Boulder on the server. Holding the magic captures the aimed ground into a boulder
 * entity, and an attack, a launch request or a left click on a block throws it at a target.
 * Releasing the hold drops the captured blocks as falling blocks, and turning the skill-grief rule
 * off stops any capture. Each test builds its own caster and dirt patch at a distinct x so the
 * areas never overlap, and uses the casting helpers from GravityMagicsJobTest. The local boulder
 * helper only finds boulders that have not been launched, so a thrown boulder stops counting as
 * the held one.
 */
package com.misaria.feature.gravity.magic;

import com.misaria.TestHost;
import com.misaria.feature.gravity.entity.GravityBoulderEntity;
import com.misaria.feature.gravity.network.GravityBoulderNetwork;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.gravity.magic.GravityMagicsJobTest.*;
import static org.junit.jupiter.api.Assertions.*;

class GravityBoulderJobTest {
    @Test
    void aHeldBoulderCapturesTerrainAndAnAttackOnItLaunchesItIntoATarget() {
        // x 11000 keeps this test's dirt apart from the other tests' fields.
        ServerPlayer caster = boulderCaster(11000);
        ManasSkillInstance boulderMagic = SkillAPI.getSkillsFrom(caster).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElseThrow();
        // The key is pressed and held without release; the boulder exists only while the hold
        // lasts.
        SkillAPI.getSkillsFrom(caster).handleSkillPress(boulderMagic, 0, 0);
        TestHost.server().tick(31);
        GravityBoulderEntity boulder = boulder(caster.serverLevel(), 11000);
        // At least 20 of the 98 dirt blocks laid by boulderCaster must have been taken.
        assertTrue(boulder.mass() >= 20, "captured " + boulder.mass());
        // (11000, 63, 6) is the top dirt block under the 15.1° aim, so it is the first block the
        // boulder takes.
        assertTrue(caster.serverLevel().getBlockState(new BlockPos(11000, 63, 6)).isAir(), "the aimed ground is taken");
        // A level pitch makes the launch fly straight along +z, toward the villager 11 blocks
        // ahead.
        caster.setXRot(0);
        Villager target = villager(caster, 11);
        // One server tick lets the newly added villager and the boulder update once before the
        // attack.
        TestHost.server().tick(1);

        // A melee attack on the boulder entity is one of the launch triggers.
        caster.attack(boulder);
        assertTrue(boulder.launched());
        // 1,000,000 − 15,000 = 985,000 magicules: the launch cost is paid only when the boulder is
        // thrown.
        assertEquals(1_000_000 - 15_000, magicule(caster), 1e-6, "paid at launch");
        assertEquals(12, boulderMagic.getCoolDown(0));
        TestHost.server().tick(6);
        // The villager has 1000 health, so any lower value shows the boulder hit it within 6
        // ticks.
        assertTrue(target.getHealth() < 1000.0F, "struck by the boulder: " + target.getHealth());
        TestHost.server().tick(5);
        // The skill is still held, yet the helper finds no unlaunched boulder, so one hold yields
        // at most one boulder.
        assertTrue(SkillAPI.getSkillsFrom(caster).getHeldSkills().stream().findAny().isPresent());
        assertNull(boulder(caster.serverLevel(), 11000), "no new boulder for the rest of this hold");
        // Ends the hold, so the skill is no longer held when the test finishes.
        SkillAPI.getSkillsFrom(caster).handleSkillRelease(boulderMagic, 0, 0, false);
    }

    @Test
    void releasingDropsTheCapturedBlocks() {
        ServerPlayer caster = boulderCaster(11200);
        ManasSkillInstance boulderMagic = SkillAPI.getSkillsFrom(caster).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElseThrow();
        // Press, hold 31 ticks and release: the release ends the boulder without throwing it.
        cast(caster, boulderMagic, 31);
        assertNull(boulder(caster.serverLevel(), 11200));
        // A 40 × 100 × 50 box around the patch catches the falling blocks wherever they spread.
        List<FallingBlockEntity> falling = caster.serverLevel().getEntitiesOfClass(FallingBlockEntity.class,
                new AABB(11180, 0, -20, 11220, 100, 30));
        assertTrue(falling.size() >= 20, "dropped " + falling.size());
        // Dropping the blocks never charges the caster.
        assertEquals(1_000_000, magicule(caster), 1e-6, "dropping costs nothing");
    }

    @Test
    void theLaunchPayloadAndALeftClickLaunchOnlyAFreshAffordableRequest() {
        ServerPlayer caster = boulderCaster(11400);
        ManasSkillInstance boulderMagic = SkillAPI.getSkillsFrom(caster).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElseThrow();
        SkillAPI.getSkillsFrom(caster).handleSkillPress(boulderMagic, 0, 0);
        TestHost.server().tick(31);
        GravityBoulderEntity first = boulder(caster.serverLevel(), 11400);
        // Makes the client-side requestLaunch act as if this caster sent it; finally resets it to
        // null so later tests send nothing as this player.
        PacketDistributor.setLocalPlayer(caster);
        try {
            // A client tick 41 ahead of the server's is outside the accepted window, so the
            // boulder stays held.
            GravityBoulderNetwork.requestLaunch(caster.tickCount + 41, 0L);
            assertFalse(first.launched(), "a client tick too far from the server's is refused");
            // The current tick is accepted and the boulder launches.
            GravityBoulderNetwork.requestLaunch(caster.tickCount, 0L);
            assertTrue(first.launched());
            SkillAPI.getSkillsFrom(caster).handleSkillRelease(boulderMagic, 0, 0, false);

            // Clears the launch cooldown so the next press can start a new boulder.
            boulderMagic.setCoolDown(0, 0);
            SkillAPI.getSkillsFrom(caster).handleSkillPress(boulderMagic, 0, 0);
            TestHost.server().tick(31);
            GravityBoulderEntity second = boulder(caster.serverLevel(), 11400);
            // The first accepted tick was t; 31 ticks later, tickCount − 31 equals t again, so
            // this request replays an already used tick.
            GravityBoulderNetwork.requestLaunch(caster.tickCount - 31, 0L);
            assertFalse(second.launched(), "a replayed or older tick is refused");
            // With the cooldown at 5, a left click on a block must not launch.
            boulderMagic.setCoolDown(5, 0);
            caster.gameMode.handleBlockBreakAction(new BlockPos(11399, 63, -1), Direction.UP);
            assertFalse(second.launched(), "not while on cooldown");
            boulderMagic.setCoolDown(0, 0);
            // 14,999 is one short of the 15,000 launch cost.
            TensuraStorages.getExistenceFrom(caster).setMagicule(14_999);
            caster.gameMode.handleBlockBreakAction(new BlockPos(11400, 63, -1), Direction.UP);
            assertFalse(second.launched(), "not without 15,000 magicules");
            TensuraStorages.getExistenceFrom(caster).setMagicule(15_000);
            // With exactly 15,000 the click launches. handleBlockBreakAction returns false, so the
            // click breaks no block, and the magicule drops to 0.
            assertFalse(caster.gameMode.handleBlockBreakAction(new BlockPos(11400, 63, 1), Direction.UP), "the launching click breaks nothing");
            assertTrue(second.launched(), "a left click on a block launches it");
            assertEquals(0, magicule(caster), 1e-6);
        } finally {
            PacketDistributor.setLocalPlayer(null);
            SkillAPI.getSkillsFrom(caster).handleSkillRelease(boulderMagic, 0, 0, false);
        }
    }

    @Test
    void withSkillGriefOffNoTerrainIsTaken() {
        ServerPlayer caster = boulderCaster(11600);
        ManasSkillInstance boulderMagic = SkillAPI.getSkillsFrom(caster).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElseThrow();
        // Planetary Devastation can only be learned with a fully mastered boulder, so the mastery
        // is maxed first.
        boulderMagic.setMastery(boulderMagic.getMaxMastery());
        ManasSkillInstance planet = learn(caster, MisariaMagics.PLANETARY_DEVASTATION.get());
        var rule = caster.serverLevel().getGameRules().getRule(TensuraGameRules.SKILL_GRIEF);
        // Turns the skill-grief game rule off; finally sets it back to true so later tests can
        // capture terrain.
        rule.set(false, caster.server);
        try {
            SkillAPI.getSkillsFrom(caster).handleSkillPress(boulderMagic, 0, 0);
            TestHost.server().tick(31);
            // With griefing off the hold ends by itself and no boulder is made.
            assertTrue(SkillAPI.getSkillsFrom(caster).getHeldSkills().isEmpty(), "the hold ends without a boulder");
            assertNull(boulder(caster.serverLevel(), 11600));
            // A full 240-tick Planetary Devastation cast is refused, and the last chat message
            // tells why.
            cast(caster, planet, 240);
            assertEquals("Planetary Devastation requires Tensura skill griefing to be enabled.",
                    caster.getReceivedMessages().get(caster.getReceivedMessages().size() - 1).getString());
            // Neither refused magic charged anything.
            assertEquals(1_000_000, magicule(caster), 1e-6);
            // The aimed block is still dirt, so nothing was taken.
            assertTrue(caster.serverLevel().getBlockState(new BlockPos(11600, 63, 6)).is(Blocks.DIRT));
        } finally {
            rule.set(true, caster.server);
        }
    }

    /** A caster with a mastered Gravity Boulder learned, aiming at dirt ground 6 blocks ahead. */
    private static ServerPlayer boulderCaster(int x) {
        ServerPlayer caster = caster(x, 1_000_000);
        for (int dx = -3; dx <= 3; dx++) {
            for (int z = 3; z <= 9; z++) {
                for (int y = 62; y <= 63; y++) caster.serverLevel().setBlock(new BlockPos(x + dx, y, z), Blocks.DIRT.defaultBlockState(), 3);
            }
        }
        // Same 15.1° downward aim as the client test, meeting the ground about 6 blocks ahead.
        caster.setXRot(15.1F);
        learn(caster, MisariaMagics.GRAVITY_BOULDER.get());
        return caster;
    }

    /**
     * Searches a box 40 wide, 100 tall and 50 deep around x, skipping launched boulders, and
     * returns the first match or null.
     */
    private static GravityBoulderEntity boulder(ServerLevel level, int x) {
        List<GravityBoulderEntity> boulders = level.getEntitiesOfClass(GravityBoulderEntity.class,
                new AABB(x - 20, 0, -20, x + 20, 100, 30), boulder -> !boulder.launched());
        return boulders.isEmpty() ? null : boulders.get(0);
    }
}
