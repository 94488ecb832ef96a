/*
 * Draws full-screen color tints over the HUD and jitters the camera on the client, based on the
 * local player's effects and skill state. The tint handler runs before the GUI renders, drawing at
 * most one effect tint, then a darker overlay when the Laplace or Demon God transformation is
 * active. The camera handler shakes the view only while Education God is toggled and a held magic
 * has reached its casting time. Both handlers read the player's skill storage through the
 * StorageHolder cast and share no state.
 */
package com.misaria.client;

import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.skill.DemonGodSkill;
import com.misaria.skill.LaplaceSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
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
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "misaria", value = Dist.CLIENT)
public final class MisariaClientEvents {
    private MisariaClientEvents() {
    }

    @SubscribeEvent
    public static void renderDemonGodTint(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        GuiGraphics graphics = event.getGuiGraphics();
        if (player.hasEffect(MisariaMobEffects.TIME_STOP_TINT)) {
            // Because of the else-if, the time-stop tint wins when both tint effects are present.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0x3448D69A);
        } else if (player.hasEffect(MisariaMobEffects.LONGSWORD_TINT)) {
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0x342D0A52);
        }
        // The effect tints are drawn before this return, so a player without skill storage still
        // gets them.
        if (!(player instanceof StorageHolder holder)) return;
        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        // The check short-circuits, so Demon God is consulted only when Laplace is not active, and
        // a missing skill counts as inactive.
        boolean active = skills.getSkill(MisariaSkills.LAPLACE.get())
            .map(instance -> LaplaceSkill.isDemonGodActive(instance, player))
            .orElse(false)
            || skills.getSkill(MisariaSkills.DEMON_GOD.get())
                .map(instance -> DemonGodSkill.isTransformActive(instance, player))
                .orElse(false);
        if (active) {
            // Two translucent fills stack here, after any effect tint, so they darken on top of
            // it.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0x38100018);
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0x18000000);
        }
    }

    @SubscribeEvent
    public static void shakeOverchargeCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!(player instanceof StorageHolder holder)) return;

        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        boolean educationGod = skills.getSkill(MisariaSkills.EDUCATION_GOD.get())
            .map(ManasSkillInstance::isToggled)
            .orElse(false);
        if (!educationGod || !isOvercharging(skills, player)) return;

        // nextFloat is in [0, 1), so the shake is in [-1.5, 1.5); for example, 0.9 gives 1.2,
        // which raises yaw and lowers pitch.
        float shake = (player.getRandom().nextFloat() - 0.5F) * 3.0F;
        event.setYaw(event.getYaw() + shake);
        event.setPitch(event.getPitch() - shake);
    }

    /**
     * Returns true if any held skill is a Magic held at least as long as its casting time, which
     * is floored at 1. A casting time of 0 still needs a duration of 1.
     */
    private static boolean isOvercharging(Skills skills, LocalPlayer player) {
        return skills.getHeldSkills().stream().anyMatch(heldSkill -> {
            ManasSkill skill = heldSkill.getSkill();
            if (!(skill instanceof Magic magic)) return false;
            return skills.getSkill(heldSkill.getSkill())
                .map(instance -> heldSkill.getDuration() >= Math.max(1, magic.getCastingTime(instance, player)))
                .orElse(false);
        });
    }
}
