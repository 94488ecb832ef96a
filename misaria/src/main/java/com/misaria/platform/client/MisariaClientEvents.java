/*
 * Hooks client events for transient visuals. When the player logs out or a client level unloads,
 * it clears the shared effect state held by the sword-cut, gravity-fragment, water-overlay and
 * faith-HUD classes. On each level render stage it lets two of those classes draw. Before the GUI
 * renders it paints full-screen tints chosen by effects and skill state. While a toggled skill is
 * overcharging, it adds random jitter to the camera angles.
 */
package com.misaria.platform.client;

import com.misaria.feature.gravity.client.GravityFragmentEffects;
import com.misaria.feature.konosuba.client.FaithHudState;
import com.misaria.feature.mushoku.skill.DemonGodSkill;
import com.misaria.feature.mushoku.skill.LaplaceSkill;
import com.misaria.feature.water.client.WaterDomainOverlay;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.vfx.client.SwordCutEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Client render, screen tint, camera and cleanup hooks for transient effects. */
@EventBusSubscriber(modid = "misaria", value = Dist.CLIENT)
public final class MisariaClientEvents {
    private MisariaClientEvents() {
    }

    @SubscribeEvent
    public static void clearTransientVisuals(
            ClientPlayerNetworkEvent.LoggingOut event) {
        clearTransientVisuals();
    }

    @SubscribeEvent
    public static void clearTransientVisuals(LevelEvent.Unload event) {
        // Server level unloads are ignored, so this only clears when the client's own level goes
        // away.
        if (event.getLevel().isClientSide()) {
            clearTransientVisuals();
        }
    }

    private static void clearTransientVisuals() {
        SwordCutEffects.clear();
        GravityFragmentEffects.clear();
        WaterDomainOverlay.clear();
        FaithHudState.clear();
    }

    @SubscribeEvent
    public static void renderPlanetaryFragments(RenderLevelStageEvent event) {
        // The event is passed on for every stage it fires at, unfiltered; gravity fragments are
        // handled before sword cuts.
        GravityFragmentEffects.render(event);
        SwordCutEffects.render(event);
    }

    @SubscribeEvent
    public static void renderDemonGodTint(RenderGuiEvent.Pre event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            GuiGraphics g = event.getGuiGraphics();
            // The layers stack in order, and all of them draw before the rest of the GUI. The
            // water overlay comes first, then either the time-stop or the longsword tint, with
            // time stop winning when both are present, and finally the two demon-god layers.
            if (WaterDomainOverlay.active()) {
                g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0x30204F78);
            }
            if (player.hasEffect(MisariaMobEffects.TIME_STOP_TINT)) {
                g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0x3448D69A);
            } else if (player.hasEffect(MisariaMobEffects.LONGSWORD_TINT)) {
                g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0x342D0A52);
            }
            // The tints above are already drawn when a player without skill storage returns here.
            if (!(player instanceof StorageHolder holder)) return;
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            // The Laplace check short-circuits, so the demon god skill is only consulted when
            // Laplace is absent or inactive.
            boolean active = skills
                    .getSkill(MisariaSkills.LAPLACE.get())
                    .map(skill -> LaplaceSkill.isDemonGodActive(skill, player))
                    .orElse(false)
                    || skills.getSkill(MisariaSkills.DEMON_GOD.get())
                            .map(skill -> DemonGodSkill.isTransformActive(skill, player))
                            .orElse(false);
            if (active) {
                g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0x38100018);
                g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0x18000000);
            }
        }
    }

    @SubscribeEvent
    public static void shakeOverchargeCamera(ViewportEvent.ComputeCameraAngles event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // A null player fails the instanceof test, so this also covers the time before a world is
        // joined.
        if (!(player instanceof StorageHolder holder)) return;
        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        boolean active = skills
                .getSkill(MisariaSkills.EDUCATION_GOD.get())
                .map(ManasSkillInstance::isToggled)
                .orElse(false);
        if (active && isOvercharging(skills, player)) {
            // The shake is drawn from [-1.5, 1.5) degrees, added to yaw and subtracted from pitch,
            // and redrawn every frame the event fires.
            float shake = (player.getRandom().nextFloat() - 0.5F) * 3.0F;
            event.setYaw(event.getYaw() + shake);
            event.setPitch(event.getPitch() - shake);
        }
    }

    /** True while any held magic has been held at least as long as its casting time. */
    private static boolean isOvercharging(
            Skills skills,
            LocalPlayer player) {
        // Held skills that are not Magic, or that the player has no instance of, never count. The
        // max(1, ...) floor means a casting time of 0 or less still needs one held tick; for
        // example, a casting time of 20 is met once duration reaches 20.
        return skills.getHeldSkills().stream().anyMatch(held -> {
            var base = held.getSkill();
            if (!(base instanceof Magic magic)) {
                return false;
            }
            return skills.getSkill(held.getSkill())
                    .map(instance -> held.getDuration()
                            >= Math.max(1, magic.getCastingTime(instance, player)))
                    .orElse(false);
        });
    }
}
