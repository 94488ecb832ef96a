/*
 * Exercises the client's game-bus hooks by posting NeoForge events by hand against a connected
 * test client. It uses RenderGuiEvent.Pre for the full-screen tints, RenderLevelStageEvent for
 * world effects and ViewportEvent.ComputeCameraAngles for the camera shake. The state behind these
 * events is made on the server with real skills, effects and network sends, then read back on the
 * client through the tints, render and shaken helpers. Config values changed by a test are
 * restored in finally blocks. The world-effects test checks that leaving the server clears what
 * the client held.
 */
package com.misaria.platform.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misaria.TestHost;
import com.misaria.feature.gravity.entity.GravitySphereEntity;
import com.misaria.feature.gravity.network.GravityFragmentNetwork;
import com.misaria.feature.konosuba.client.FaithHudState;
import com.misaria.feature.konosuba.network.FaithNetwork;
import com.misaria.feature.mushoku.skill.LaplaceSkill;
import com.misaria.feature.time.magic.TimeMagicRuntime;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.feature.water.client.WaterDomainOverlay;
import com.misaria.registry.MisariaEntities;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.vfx.network.SwordCutNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The client's game-bus hooks: screen tints, world-render effects, the camera shake and cleanup. */
class MisariaClientEventsTest {
    @Test
    void theHudTintsFollowTheWaterDomainTheTintEffectsAndTheDemonGodState() {
        ServerPlayer player = TestHost.join();
        // A spot of its own at x 17000, away from the other tests.
        player.teleportTo(17000.5, 64, 0.5);
        player.setNoGravity(true);
        TestHost.connect(player);
        // A fresh player draws no tint.
        assertEquals(List.of(), tints());

        // A water domain overlay shown to this player, running out within the 20 client ticks
        // below.
        SwordCutNetwork.overlay(player, 7L, true, 20);
        player.addEffect(new MobEffectInstance(MisariaMobEffects.LONGSWORD_TINT, 100));
        // The overlay's fill comes before the longsword tint's.
        assertEquals(List.of(0x30204F78, 0x342D0A52), tints());
        // Twenty client ticks use up the overlay; the longsword tint runs for 100 and stays.
        for (int tick = 0; tick < 20; tick++) Minecraft.getInstance().tick();
        assertEquals(List.of(0x342D0A52), tints(), "the domain overlay ran out");

        var time = MisariaMagicRaceConfig.VALUES.time;
        // Cast time shortened to 20 ticks, so the 20-tick hold below completes the time stop.
        time.timeStopCastTicks.set(20);
        try {
            // 100 million magicule so the time stop is affordable.
            player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000_000);
            TensuraStorages.getExistenceFrom(player).setMagicule(100_000_000);
            SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
            skills.learnSkill(MisariaMagics.TIME_STOP.get());
            ManasSkillInstance stop = skills.getSkill(MisariaMagics.TIME_STOP.get()).orElseThrow();
            skills.handleSkillPress(stop, 0, 0);
            TestHost.server().tick(20);
            skills.handleSkillRelease(stop, 0, 0, false);
            TestHost.server().tick(1);
            // The time-stop tint replaces the longsword tint instead of drawing on top of it.
            assertEquals(List.of(0x3448D69A), tints(), "a time stop wins over the longsword");

            skills.learnSkill(MisariaSkills.LAPLACE.get());
            // Laplace pressed in its demon-god mode adds its two fills after the time-stop tint.
            skills.handleSkillPress(skills.getSkill(MisariaSkills.LAPLACE.get()).orElseThrow(), 0, LaplaceSkill.DEMON_GOD_MODE);
            assertEquals(List.of(0x3448D69A, 0x38100018, 0x18000000), tints());
            TimeMagicRuntime.stopTimeStop(player);
            // After the time stop is ended, seven server ticks let its tint effect expire and the
            // removal reach the client.
            TestHost.server().tick(7);
            assertFalse(tints().contains(0x3448D69A), "the tint's effect ran out on the server, and so on the client");
        } finally {
            // Ending the time stop again and restoring the default cast time runs even if an
            // assertion failed.
            TimeMagicRuntime.stopTimeStop(player);
            time.timeStopCastTicks.set(time.timeStopCastTicks.getDefault());
        }
    }

    @Test
    void afterADeathTheClientFollowsTheRespawnedPlayer() {
        ServerPlayer player = TestHost.join();
        player.teleportTo(17100.5, 64, 0.5);
        TestHost.connect(player);
        player.addEffect(new MobEffectInstance(MisariaMobEffects.LONGSWORD_TINT, 1000));
        // Falling out of the world with the largest float damage kills the player outright.
        player.hurt(player.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
        // respawn builds a new ServerPlayer, which the client must now track.
        ServerPlayer respawned = TestHost.server().getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        // The longsword tint, with most of its 1000 ticks still left, went with the old player.
        assertEquals(List.of(), tints(), "the effect died with the old player");
        respawned.addEffect(new MobEffectInstance(MisariaMobEffects.TIME_STOP_TINT, 100));
        // An effect on the new player is drawn, so the client follows it.
        assertEquals(List.of(0x3448D69A), tints());
    }

    @Test
    void worldEffectsDrawAfterTheEntitiesOnlyAndLeavingClearsEveryEffect() {
        ServerPlayer player = TestHost.join();
        TestHost.connect(player);
        GravitySphereEntity sphere = MisariaEntities.GRAVITY_SPHERE.get().create(player.serverLevel());
        // The gravity sphere sits 4 blocks east of the player, as the fragment's source.
        sphere.setPos(player.position().add(4.0D, 0.0D, 0.0D));
        player.serverLevel().addFreshEntity(sphere);

        // One gravel fragment at the player's block, shown for 20 ticks.
        GravityFragmentNetwork.send(sphere, List.of(new GravityFragmentNetwork.Fragment(
                BlockPos.containing(player.position()).asLong(), Block.getId(Blocks.GRAVEL.defaultBlockState()))), 20);
        // A straight sword cut 3 blocks long, one block up and 2 blocks ahead, in the colour
        // checked later.
        SwordCutNetwork.showTo(player, 11L, SwordCutNetwork.Profile.STRAIGHT, player.position().add(0, 1, 2),
                player.position().add(3, 1, 2), 0.5F, 20, 0xFF3366CC);
        SwordCutNetwork.overlay(player, 13L, true, 20);
        // Faith state synced as visible, for the cleanup checks.
        FaithNetwork.sync(player, 5.0D, 10.0D, true);
        assertEquals(List.of(), render(RenderLevelStageEvent.Stage.AFTER_SKY, 0), "drawn at one stage only");
        // At the after-entities stage the gravel fragment is drawn and the cut's quads carry its
        // colour.
        assertEquals(List.of(Blocks.GRAVEL.defaultBlockState()), render(RenderLevelStageEvent.Stage.AFTER_ENTITIES, 0xFF3366CC));

        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(player.serverLevel()));
        assertTrue(WaterDomainOverlay.active() && FaithHudState.visible(), "a server level's unload keeps the client's effects");
        // Leaving the server clears both the client's effects and its player.
        TestHost.server().leave(player);
        assertFalse(WaterDomainOverlay.active() || FaithHudState.visible());
        assertNull(Minecraft.getInstance().player);
        // A new player sees none of the old effects drawn.
        TestHost.connect(TestHost.join());
        assertEquals(List.of(), render(RenderLevelStageEvent.Stage.AFTER_ENTITIES, 0));
    }

    @Test
    void theCameraShakesOnlyWhileEducationGodIsOnAndAHeldMagicPassedItsCastingTime() {
        ServerPlayer player = TestHost.join();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_000_000);
        TensuraStorages.getExistenceFrom(player).setMagicule(1_000_000);
        TestHost.connect(player);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.EDUCATION_GOD.get());
        ManasSkillInstance education = skills.getSkill(MisariaSkills.EDUCATION_GOD.get()).orElseThrow();
        skills.learnSkill(MisariaMagics.DETOXIFICATION.get());
        ManasSkillInstance held = skills.getSkill(MisariaMagics.DETOXIFICATION.get()).orElseThrow();
        // Education God is toggled on before the magic is held.
        assertTrue(skills.handleSkillToggle(education));
        skills.handleSkillPress(held, 0, 0);
        // The server ticks stop one short of the casting time, at least 0: a 20-tick cast is held
        // for 19 here.
        TestHost.server().tick(Math.max(1, ((Magic) MisariaMagics.DETOXIFICATION.get()).getCastingTime(held, player)) - 1);
        assertFalse(shaken(), "still casting");
        // The tick that reaches the casting time starts the shake.
        TestHost.server().tick(1);
        assertTrue(shaken());
        // Toggling Education God off stops the shake at once, with no tick in between.
        skills.handleSkillToggle(education);
        assertFalse(shaken());
    }

    private static List<Integer> tints() {
        Minecraft minecraft = Minecraft.getInstance();
        // A new GuiGraphics per call, so its fills hold only what this one event drew.
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, DeltaTracker.ZERO));
        // Every tint must cover the whole screen.
        assertTrue(graphics.getFills().stream().allMatch(fill -> fill.minX() == 0 && fill.minY() == 0
                && fill.maxX() == graphics.guiWidth() && fill.maxY() == graphics.guiHeight()), "whole-screen fills");
        // Colours come back in draw order, which the tint tests compare.
        return graphics.getFills().stream().map(GuiGraphics.Fill::color).toList();
    }

    /** Posts one level stage; returns the blocks drawn and checks the sword-cut quads drawn carry the colour (none for 0). */
    private static List<?> render(RenderLevelStageEvent.Stage stage, int cutColour) {
        Minecraft minecraft = Minecraft.getInstance();
        // Both records are cleared before posting, so only this stage's output is seen.
        minecraft.getBlockRenderer().getRendered().clear();
        List<MultiBufferSource.BufferSource.Vertex> cuts = minecraft.renderBuffers().bufferSource().getVertices(RenderType.lightning());
        cuts.clear();
        Camera camera = new Camera();
        // The camera sits at the client player.
        camera.setPosition(minecraft.player.position());
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), new Matrix4f(), new Matrix4f(), 0, DeltaTracker.ZERO, camera));
        // Only the low 24 RGB bits are compared, ignoring alpha.
        assertEquals(cutColour != 0, cuts.stream().anyMatch(vertex -> (vertex.color & 0xFFFFFF) == (cutColour & 0xFFFFFF)));
        // A copy, since the renderer's list is cleared on the next call.
        return List.copyOf(minecraft.getBlockRenderer().getRendered());
    }

    private static boolean shaken() {
        // Yaw 90, pitch 10, roll 0 as the starting angles.
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(new Camera(), 0.0D, 90.0F, 10.0F, 0.0F);
        NeoForge.EVENT_BUS.post(angles);
        // The shake moves pitch by the opposite of the yaw change: a yaw of 91 requires a pitch of
        // 9.
        assertEquals(90.0F - angles.getYaw(), angles.getPitch() - 10.0F, 1.0E-4F, "pitch moves against yaw");
        // Yaw stays within 1.5 of 90.
        assertTrue(Math.abs(angles.getYaw() - 90.0F) <= 1.5F);
        // Any change in yaw counts as shaking.
        return angles.getYaw() != 90.0F;
    }
}
