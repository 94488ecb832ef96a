/*
 * Checks that a Planetary Devastation field cast on the server shows up correctly on the client.
 * The test shrinks the pull field through the shared config, builds dirt ground and gives the
 * caster energy and a mastered Gravity Boulder. It then casts the field and posts a render event,
 * and counts the dirt states the client block renderer recorded as flying fragments. Next it
 * fetches the client copy of the sphere by the server entity's id, compares its synced radius and
 * palette, and renders it through the registered renderer. The config values are global, so the
 * finally block resets them for later tests.
 */
package com.misaria.feature.gravity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misaria.TestHost;
import com.misaria.feature.gravity.entity.GravitySphereEntity;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaEntities;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.gravity.magic.GravityMagicsJobTest.learn;
import static org.junit.jupiter.api.Assertions.*;

class GravityClientJobTest {
    @Test
    void capturedTerrainIsSentInBatchesAndFliesToTheSphereOnTheClientWhichDrawsTheSphereFromItsSyncedData() {
        // Called only for its side effect; the returned server is not used here.
        TestHost.server();
        var gravity = MisariaMagicRaceConfig.VALUES.gravity;
        // A horizontal radius of 4 matches the dirt laid below, which spans dx -4..4, so the field
        // never reaches the untouched world.
        gravity.almightyPullRadius.set(4);
        gravity.almightyPullVerticalRadius.set(3);
        gravity.almightyPullDurationTicks.set(40);
        ServerPlayer caster = TestHost.join();
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // Lays two dirt layers at y 62 and 63 over x 12996..13004 and z -2..10, which is 9 ×
            // 13 × 2 = 234 blocks; flag 3 updates neighbours and sends the change to clients.
            for (int dx = -4; dx <= 4; dx++) {
                for (int z = -2; z <= 10; z++) {
                    for (int y = 62; y <= 63; y++) caster.serverLevel().setBlock(new BlockPos(13000 + dx, y, z), Blocks.DIRT.defaultBlockState(), 3);
                }
            }
            // Puts the caster on top of the dirt, at the block centre.
            caster.teleportTo(13000.5, 64, 0.5);
            // Looking 15.1° down from a standing eye height of about 1.62 meets the ground surface
            // at 1.62 / tan(15.1°) ≈ 6 blocks ahead.
            caster.setXRot(15.1F);
            // Both the maximum and the current magicule are raised, so the cast cost and the
            // per-block drain never run out during the test.
            caster.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000_000);
            TensuraStorages.getExistenceFrom(caster).setMagicule(10_000_000);
            // Planetary Devastation can only be learned with a mastered Gravity Boulder, so the
            // boulder's mastery is raised before the next learn.
            learn(caster, MisariaMagics.GRAVITY_BOULDER.get()).setMastery(200);
            ManasSkillInstance planet = learn(caster, MisariaMagics.PLANETARY_DEVASTATION.get());

            // Connects the caster's client before casting, so the sphere and the captured blocks
            // reach Minecraft.getInstance()'s level.
            TestHost.connect(caster);
            // The key is held for 240 ticks to finish the cast, then released; the 30 ticks after
            // that let the field capture and send blocks.
            SkillAPI.getSkillsFrom(caster).handleSkillPress(planet, 0, 0);
            TestHost.server().tick(240);
            SkillAPI.getSkillsFrom(caster).handleSkillRelease(planet, 0, 0, false);
            TestHost.server().tick(30);

            // The block renderer keeps a list of every state it drew, so the size taken here marks
            // where this render event's draws begin.
            int before = minecraft.getBlockRenderer().getRendered().size();
            // Identity matrices and DeltaTracker.ONE form a neutral frame at the AFTER_ENTITIES
            // stage, the stage the client draws flying fragments in.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(),
                    new Matrix4f(), new Matrix4f(), 0, DeltaTracker.ONE, new Camera()));
            long fragments = minecraft.getBlockRenderer().getRendered().subList(before, minecraft.getBlockRenderer().getRendered().size())
                    .stream().filter(state -> state == Blocks.DIRT.defaultBlockState()).count();
            // Only dirt exists in the field, so each dirt state drawn in this frame counts as one
            // captured fragment.
            assertTrue(fragments >= 20, "captured dirt drawn as flying fragments: " + fragments);

            // The client's copy of the sphere carries its synced radius and palette, and its renderer draws them.
            GravitySphereEntity sphere = caster.serverLevel().getEntitiesOfClass(GravitySphereEntity.class, caster.getBoundingBox().inflate(40)).getFirst();
            // The client level looks the entity up by the server's id, so a missing or differently
            // typed entity fails here.
            GravitySphereEntity seen = assertInstanceOf(GravitySphereEntity.class, minecraft.level.getEntity(sphere.getId()));
            assertEquals(sphere.getRadius(), seen.getRadius());
            // The palette must hold exactly one entry, dirt, the only block the field could
            // capture.
            assertEquals(List.of(Blocks.DIRT.defaultBlockState()), seen.getPalette());
            EntityRenderer<GravitySphereEntity> renderer = renderer(MisariaEntities.GRAVITY_SPHERE.get());
            assertInstanceOf(GravitySphereRenderer.class, renderer);
            int drawnBefore = minecraft.getBlockRenderer().getRendered().size();
            // Draws the client copy with yaw 0, partial tick 1 and light 0, into the shared buffer
            // source.
            renderer.render(seen, 0, 1, new PoseStack(), minecraft.renderBuffers().bufferSource(), 0);
            List<?> shell = minecraft.getBlockRenderer().getRendered().subList(drawnBefore, minecraft.getBlockRenderer().getRendered().size());
            assertFalse(shell.isEmpty());
            // Every state the renderer drew for the shell must come from the palette, here only
            // dirt.
            assertTrue(shell.stream().allMatch(state -> state == Blocks.DIRT.defaultBlockState()), "a shell of the captured palette");
            float radius = seen.getRadius();
            // After 10 more server ticks the client radius must have grown and still match the
            // server's, so radius changes keep syncing after spawn.
            TestHost.server().tick(10);
            assertTrue(seen.getRadius() > radius, "the sphere grew as it captured");
            assertEquals(sphere.getRadius(), seen.getRadius());
        } finally {
            // Restored in finally, so even a failed assertion leaves the global config at its
            // defaults.
            gravity.almightyPullRadius.set(gravity.almightyPullRadius.getDefault());
            gravity.almightyPullVerticalRadius.set(gravity.almightyPullVerticalRadius.getDefault());
            gravity.almightyPullDurationTicks.set(gravity.almightyPullDurationTicks.getDefault());
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends net.minecraft.world.entity.Entity> EntityRenderer<T> renderer(net.minecraft.world.entity.EntityType<T> type) {
        return (EntityRenderer<T>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderers().get(type);
    }
}
