/*
 * Tests that TerrainProtection only places or removes blocks for a skill where a claim, the world
 * border, the SKILL_GRIEF game rule and the caster's game mode all allow it. A claims mod is
 * imitated by static NeoForge listeners that cancel break and place events at any position in
 * CLAIMED. The tests also check that falling debris tagged with an owner UUID only lands as a
 * block when that owner is a player in the level. Each test uses its own distant coordinates, at
 * 18000 and 18100, so their blocks don't overlap.
 */
package com.misaria.shared.terrain;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TerrainProtectionTest {
    /** Positions a claims mod protects: it cancels breaking and placing there. */
    private static final Set<BlockPos> CLAIMED = ConcurrentHashMap.newKeySet();

    static {
        // The listeners are registered once, when the class loads, and stay on the global bus for
        // every later test. They cancel an event only for positions added to CLAIMED.
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> { if (CLAIMED.contains(event.getPos())) event.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent event) -> { if (CLAIMED.contains(event.getPos())) event.setCanceled(true); });
    }

    @Test
    void skillsChangeTerrainOnlyWhereClaimsBordersRulesAndTheGameModeAllow() {
        ServerPlayer caster = TestHost.join();
        // The caster is placed at the test's own coordinates, next to the positions it checks.
        caster.moveTo(18000.5, 100, 18000.5, 0, 0);
        ServerLevel level = caster.serverLevel();
        ManasSkillInstance skill = MisariaMagics.GRAVITY_BOULDER.get().createDefaultInstance();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockPos open = new BlockPos(18001, 100, 18001), claimed = new BlockPos(18002, 100, 18001);
        CLAIMED.add(claimed);
        // restore checks and then places the block, so true means the stone is really there, as
        // the next line confirms.
        assertTrue(TerrainProtection.restore(level, open, stone, skill, caster));
        assertEquals(stone, level.getBlockState(open));
        assertFalse(TerrainProtection.restore(level, claimed, stone, skill, caster), "a claim refuses the placement");
        // Flag 3 updates neighbours and sends the change to clients. Setting the block directly
        // skips the claim listener, so the claim holds a block that can be asked about.
        level.setBlock(claimed, stone, 3);
        // A null state stands for removing the block, which the claim's BreakEvent cancel refuses.
        assertFalse(TerrainProtection.allows(level, claimed, null, skill, caster), "a claim refuses the removal");
        // An x of 30,000,001 lies past the default world border, so the answer is refused even
        // with no claim there.
        assertFalse(TerrainProtection.allows(level, new BlockPos(30_000_001, 100, 0), stone, skill, caster), "outside the world border");

        // With SKILL_GRIEF off, even an open position above the placed stone is refused. The
        // finally block turns the rule back on for later tests.
        level.getGameRules().getRule(TensuraGameRules.SKILL_GRIEF).set(false, TestHost.server());
        try {
            assertFalse(TerrainProtection.allows(level, open.above(), stone, skill, caster));
        } finally {
            level.getGameRules().getRule(TensuraGameRules.SKILL_GRIEF).set(true, TestHost.server());
        }
        // A spectator is refused at the same open position that was allowed in survival.
        caster.setGameMode(GameType.SPECTATOR);
        assertFalse(TerrainProtection.allows(level, open.above(), stone, skill, caster));
        caster.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void debrisLandsOnlyWhereItsOwnerMayBuild() {
        ServerPlayer owner = TestHost.join();
        owner.moveTo(18100.5, 100, 18100.5, 0, 0);
        ServerLevel level = owner.serverLevel();
        BlockPos free = new BlockPos(18101, 100, 18101), orphan = new BlockPos(18105, 100, 18101);
        // This owner is a player in the level, so the gravel may land. The random UUID matches no
        // player.
        drop(level, free, owner.getUUID());
        drop(level, orphan, UUID.randomUUID());
        // 40 ticks give the debris time to fall the three blocks onto its stone floor.
        TestHost.server().tick(40);
        assertTrue(level.getBlockState(free).is(Blocks.GRAVEL));
        assertTrue(level.getBlockState(orphan).isAir(), "no owner in this level");
    }

    private static void drop(ServerLevel level, BlockPos landing, UUID owner) {
        // The stone under the landing spot stops the debris exactly at landing.
        level.setBlock(landing.below(), Blocks.STONE.defaultBlockState(), 3);
        FallingBlockEntity debris = FallingBlockEntity.fall(level, landing.above(3), Blocks.GRAVEL.defaultBlockState());
        // The tag is set right after spawning, before any tick runs. The key must be the one the
        // terrain code reads.
        debris.getPersistentData().putUUID("MisariaTerrainOwner", owner);
    }
}
