/*
 * Drives the client with a connected player who already holds a gravity boulder. The first test
 * presses the attack key while aiming at a block; the second left-clicks on air. Both expect the
 * server to launch the boulder, which activeNonce shows by returning 0. The second test also
 * checks that the client copy of the boulder carries the server's synced mass, radius and palette.
 * It also checks that the boulder's renderer draws the captured dirt, and that the client sees the
 * launch only after a server tick. holdingABoulder builds the shared setup: dirt to capture,
 * magicule to pay, and a press held until a boulder forms.
 */
package com.misaria.feature.gravity.client;

import com.misaria.TestHost;
import com.mojang.blaze3d.vertex.PoseStack;
import com.misaria.feature.gravity.entity.GravityBoulderEntity;
import com.misaria.feature.gravity.magic.GravityBoulderMagic;
import com.misaria.registry.MisariaEntities;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GravityBoulderClientInputTest {
    @Test
    void aPressOfTheAttackKeyLaunchesTheHeldBoulderEvenWhenAimingAtABlock() {
        // Each test works at its own x (-300 or 300) on the shared server, so their dirt and
        // boulders stay apart.
        ServerPlayer player = holdingABoulder(-300);
        Minecraft minecraft = Minecraft.getInstance();
        // Aims at the block under the player's feet, a case in which the key press must still
        // launch.
        minecraft.hitResult = new BlockHitResult(player.position(), Direction.UP, player.blockPosition(), false);
        minecraft.options.keyAttack.setDown(true);
        // The key press is handled during the client tick.
        minecraft.tick();
        assertEquals(0L, GravityBoulderMagic.activeNonce(player), "launched");
        // The shared client keeps key state between tests, so the key is released again.
        minecraft.options.keyAttack.setDown(false);
    }

    @Test
    void aLeftClickOnAirLaunchesTheHeldBoulderWhoseClientCopyIsDrawnFromItsSyncedData() {
        ServerPlayer player = holdingABoulder(300);
        Minecraft minecraft = Minecraft.getInstance();
        // The server-side boulder is looked up within 10 blocks of the player's bounding box.
        GravityBoulderEntity boulder = player.serverLevel().getEntitiesOfClass(GravityBoulderEntity.class, player.getBoundingBox().inflate(10)).getFirst();
        // The client level must hold an entity with the same id, and of the boulder type.
        GravityBoulderEntity seen = assertInstanceOf(GravityBoulderEntity.class, minecraft.level.getEntity(boulder.getId()));
        assertTrue(seen.mass() > 0);
        assertEquals(boulder.mass(), seen.mass());
        assertEquals(boulder.radius(), seen.radius());
        assertEquals(boulder.palette(), seen.palette());
        EntityRenderer<GravityBoulderEntity> renderer = GravityClientJobTest.renderer(MisariaEntities.GRAVITY_BOULDER.get());
        assertInstanceOf(GravityBoulderRenderer.class, renderer);
        // Only blocks drawn after this count are checked, so earlier renders don't satisfy the
        // assertion.
        int before = minecraft.getBlockRenderer().getRendered().size();
        renderer.render(seen, 0, 1, new PoseStack(), minecraft.renderBuffers().bufferSource(), 0);
        assertTrue(minecraft.getBlockRenderer().getRendered().subList(before, minecraft.getBlockRenderer().getRendered().size())
                .contains(Blocks.DIRT.defaultBlockState()), "the captured dirt is drawn");

        // Pitch -30 looks upward, away from the dirt below.
        player.setXRot(-30.0F);
        TestHost.server().tick(1); // held up in the air, so the launched boulder flies a tick before it hits
        // A null hit result means the click is on air.
        minecraft.hitResult = null;
        minecraft.startAttack();
        assertEquals(0L, GravityBoulderMagic.activeNonce(player), "launched");
        // The client copy is still unlaunched until a server tick passes.
        assertFalse(seen.launched());
        TestHost.server().tick(1);
        assertTrue(seen.launched());
    }

    /** A player holding the boulder magic until a boulder is held, with its client connected. */
    private static ServerPlayer holdingABoulder(int x) {
        ServerPlayer player = TestHost.join();
        // Pitch 30 faces downward at the dirt filled below.
        player.teleportTo(player.serverLevel(), x + 0.5D, 100.0D, 0.5D, 0.0F, 30.0F);
        // Fills y 96 to 99 under the player, x ±4, and z from -4 to 8, reaching further toward +z.
        for (BlockPos pos : BlockPos.betweenClosed(x - 4, 96, -4, x + 4, 99, 8)) player.serverLevel().setBlockAndUpdate(pos, Blocks.DIRT.defaultBlockState());
        // The maximum is raised before the pool is filled so the magic can be paid for while it is
        // held.
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        TensuraStorages.getExistenceFrom(player).setMagicule(100_000.0D);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        ManasSkill magic = (ManasSkill) MisariaMagics.GRAVITY_BOULDER.get();
        skills.updateSkill(magic.createDefaultInstance(), false);
        ManasSkillInstance instance = skills.getSkill(magic).orElseThrow();
        skills.handleSkillPress(instance, 0, 0);
        // Ticks at most 60 times, stopping once a boulder is held (nonce not 0).
        for (int tick = 0; tick < 60 && GravityBoulderMagic.activeNonce(player) == 0L; tick++) TestHost.server().tick(1);
        assertNotEquals(0L, GravityBoulderMagic.activeNonce(player), "a boulder is held");
        // The client connects only after the boulder exists, so the boulder is already there when
        // the client joins.
        TestHost.connect(player);
        return player;
    }
}
