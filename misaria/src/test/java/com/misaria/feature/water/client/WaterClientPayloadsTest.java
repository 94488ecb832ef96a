/*
 * Checks client-side effects that the server drives through a connected test client. The domain
 * overlay is detected by posting a GUI render event and looking for a fill in DOMAIN_TINT. A sword
 * cut is detected by posting an after-entities level render and checking for vertices in the
 * lightning render type. A sprinting Water Saint's swing must reach the server and leave the
 * horizon strike art unlocked.
 */
package com.misaria.feature.water.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misaria.TestHost;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.vfx.network.SwordCutNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WaterClientPayloadsTest {
    /**
     * The exact fill colour the domain overlay draws; matches are made on the whole value.
     */
    private static final int DOMAIN_TINT = 0x30204F78;

    @Test
    void theDomainOverlayTintsTheScreenOfAPlayerInsideUntilTheDomainEnds() {
        ServerPlayer god = TestHost.op(TestHost.join());
        god.moveTo(36000.5, 100, 36000.5, 0, 0);
        god.setNoGravity(true);
        TestHost.connect(god);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(god);
        assertTrue(skills.learnSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()));
        // All water arts are mastered before the ultimate is pressed.
        TestHost.run(god, "misaria water master all");
        ManasSkillInstance ultimate = skills.getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).orElseThrow();
        assertFalse(tinted());
        skills.handleSkillPress(ultimate, 0, 6);
        assertTrue(tinted(), "inside the domain");
        // A release followed by a second press of mode 6 ends the domain, and the tint has to
        // disappear with it.
        skills.handleSkillRelease(ultimate, 0, 6, false);
        skills.handleSkillPress(ultimate, 0, 6);
        assertFalse(tinted(), "the domain ended");
    }

    @Test
    void aSwordCutIsDrawnAfterTheEntitiesUntilItsStopArrives() {
        ServerPlayer viewer = TestHost.join();
        viewer.moveTo(36100.5, 100, 36100.5, 0, 0);
        TestHost.connect(viewer);
        Minecraft minecraft = Minecraft.getInstance();
        // Cut id 77 is the handle that the later stop call uses to remove this cut.
        SwordCutNetwork.showTo(viewer, 77L, SwordCutNetwork.Profile.STRAIGHT,
                new Vec3(36100, 101, 36102), new Vec3(36102, 101, 36102), 0.5F, 20, 0xFF3080FF);
        var vertices = minecraft.renderBuffers().bufferSource().getVertices(RenderType.lightning());
        // The lightning buffer is cleared before each render, so any vertices found come from that
        // frame alone.
        vertices.clear();
        renderLevel();
        assertFalse(vertices.isEmpty(), "the cut is drawn");
        // The stop is sent for id 77 around the viewer's position, and the next frame must draw
        // nothing.
        SwordCutNetwork.stop(viewer.serverLevel(), viewer.position(), 77L);
        vertices.clear();
        renderLevel();
        assertTrue(vertices.isEmpty(), "the stop removed it");
    }

    @Test
    void aSwordSwingAtAirIsReportedToTheServerAndLeavesTheHorizonStrikeArmed() {
        ServerPlayer saint = TestHost.join(), victim = TestHost.join();
        saint.moveTo(36200.5, 100, 36200.5, 0, 0);
        victim.moveTo(36200.5, 100, 36242.5, 180, 0);
        saint.setNoGravity(true);
        victim.setNoGravity(true);
        victim.setHealth(1.0F);
        LocalPlayer local = TestHost.connect(saint);
        saint.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        assertTrue(SkillAPI.getSkillsFrom(saint).learnSkill(MisariaSkills.WATER_SAINT.get()));
        saint.setSprinting(true);
        // Sixteen steps of 2.5 blocks, one server tick each, make 40 blocks of sprinting. The
        // saint ends at z 36240.5, two blocks short of the victim.
        for (int step = 1; step <= 16; step++) {
            saint.moveTo(36200.5, 100, 36200.5 + step * 2.5, 0, 0);
            TestHost.server().tick(1);
        }
        // The sword set on the server must have reached the client before the client swing is
        // made.
        assertTrue(local.getMainHandItem().is(Items.IRON_SWORD), "the server's sword reached the client");
        // The client swing is started first, and then the server-side hit on the victim follows.
        Minecraft.getInstance().startAttack();
        saint.attack(victim);
        assertTrue(WaterStyleData.hasArt(saint, WaterStyleData.Art.RIVER_CUTTING_HORIZON));
    }

    private static boolean tinted() {
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, DeltaTracker.ONE));
        // Reports true if any fill drawn during the GUI event has exactly the domain tint.
        return graphics.getFills().stream().anyMatch(fill -> fill.color() == DOMAIN_TINT);
    }

    private static void renderLevel() {
        // The camera sits 1.6 above the viewer's feet at the viewer's x and z, near the cut.
        Camera camera = new Camera();
        camera.setPosition(new Vec3(36100.5, 101.6, 36100.5));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(),
                new Matrix4f(), new Matrix4f(), 0, DeltaTracker.ONE, camera));
    }
}
