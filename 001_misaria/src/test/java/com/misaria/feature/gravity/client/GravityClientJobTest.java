package com.misaria.feature.gravity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misaria.TestHost;
import com.misaria.feature.gravity.entity.GravityBoulderEntity;
import com.misaria.feature.gravity.entity.GravitySphereEntity;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaEntities;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GravityClientJobTest {
    @Test
    void bothGravityEntitiesAreDrawnFromBlocksByTheirRegisteredRenderers() {
        TestHost.server();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        EntityRenderer<GravitySphereEntity> sphereRenderer = renderer(MisariaEntities.GRAVITY_SPHERE.get());
        EntityRenderer<GravityBoulderEntity> boulderRenderer = renderer(MisariaEntities.GRAVITY_BOULDER.get());
        assertInstanceOf(GravitySphereRenderer.class, sphereRenderer);
        assertInstanceOf(GravityBoulderRenderer.class, boulderRenderer);

        GravitySphereEntity sphere = new GravitySphereEntity(MisariaEntities.GRAVITY_SPHERE.get(), level);
        sphere.updateVisual(2.0F, 30, List.of(Blocks.DIRT.defaultBlockState()));
        int before = minecraft.getBlockRenderer().getRendered().size();
        sphereRenderer.render(sphere, 0, 1, new PoseStack(), minecraft.renderBuffers().bufferSource(), 0);
        List<?> drawn = minecraft.getBlockRenderer().getRendered().subList(before, minecraft.getBlockRenderer().getRendered().size());
        assertFalse(drawn.isEmpty());
        assertTrue(drawn.stream().allMatch(state -> state == Blocks.DIRT.defaultBlockState()), "a shell of the captured palette");

        GravityBoulderEntity boulder = new GravityBoulderEntity(MisariaEntities.GRAVITY_BOULDER.get(), level);
        before = minecraft.getBlockRenderer().getRendered().size();
        boulderRenderer.render(boulder, 0, 1, new PoseStack(), minecraft.renderBuffers().bufferSource(), 0);
        assertTrue(minecraft.getBlockRenderer().getRendered().size() > before, "an empty boulder still shows stone");
    }

    @Test
    void capturedTerrainIsSentInBatchesAndFliesToTheSphereOnTheClient() {
        TestHost.server();
        var gravity = MisariaMagicRaceConfig.VALUES.gravity;
        gravity.almightyPullRadius.set(4);
        gravity.almightyPullVerticalRadius.set(3);
        gravity.almightyPullDurationTicks.set(40);
        ServerPlayer caster = TestHost.join();
        Minecraft minecraft = Minecraft.getInstance();
        try {
            for (int dx = -4; dx <= 4; dx++) {
                for (int z = -2; z <= 10; z++) {
                    for (int y = 62; y <= 63; y++) caster.serverLevel().setBlock(new BlockPos(13000 + dx, y, z), Blocks.DIRT.defaultBlockState(), 3);
                }
            }
            caster.teleportTo(13000.5, 64, 0.5);
            caster.setXRot(15.1F);
            caster.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000_000);
            TensuraStorages.getExistenceFrom(caster).setMagicule(10_000_000);
            learn(caster, MisariaMagics.GRAVITY_BOULDER.get()).setMastery(200);
            ManasSkillInstance planet = learn(caster, MisariaMagics.PLANETARY_DEVASTATION.get());

            TestHost.connect(caster);
            SkillAPI.getSkillsFrom(caster).handleSkillPress(planet, 0, 0);
            TestHost.server().tick(240);
            SkillAPI.getSkillsFrom(caster).handleSkillRelease(planet, 0, 0, false);
            TestHost.server().tick(30);

            int before = minecraft.getBlockRenderer().getRendered().size();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(),
                    new Matrix4f(), new Matrix4f(), 0, DeltaTracker.ONE, new Camera()));
            long fragments = minecraft.getBlockRenderer().getRendered().subList(before, minecraft.getBlockRenderer().getRendered().size())
                    .stream().filter(state -> state == Blocks.DIRT.defaultBlockState()).count();
            assertTrue(fragments >= 20, "captured dirt drawn as flying fragments: " + fragments);
        } finally {
            gravity.almightyPullRadius.set(gravity.almightyPullRadius.getDefault());
            gravity.almightyPullVerticalRadius.set(gravity.almightyPullVerticalRadius.getDefault());
            gravity.almightyPullDurationTicks.set(gravity.almightyPullDurationTicks.getDefault());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.world.entity.Entity> EntityRenderer<T> renderer(net.minecraft.world.entity.EntityType<T> type) {
        return (EntityRenderer<T>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderers().get(type);
    }

    private static ManasSkillInstance learn(ServerPlayer player, ManasSkill skill) {
        assertTrue(SkillAPI.getSkillsFrom(player).learnSkill(skill.createDefaultInstance(), null));
        return SkillAPI.getSkillsFrom(player).getSkill(skill).orElseThrow();
    }
}
