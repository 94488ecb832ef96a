/*
 * Sends one launch request per fresh press of the attack key, and only while the local player has
 * the gravity boulder skill, passing the player's tick count. attackWasDown holds the previous
 * tick's key state for this edge detection.
 */
package com.misaria.feature.gravity.client;

import com.misaria.feature.gravity.network.GravityBoulderNetwork;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(
        modid = "misaria",
        value = Dist.CLIENT)
public final class GravityBoulderClientInput {
    private static boolean attackWasDown;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Clearing the flag here means a key still held when a screen closes counts as a new press
        // on the next tick.
        if (minecraft.player == null || minecraft.screen != null) {
            attackWasDown = false;
            return;
        }
        boolean attackDown = minecraft.options.keyAttack.isDown();
        if (attackDown && !attackWasDown
                && SkillUtils.hasSkill(minecraft.player, (ManasSkill) MisariaMagics.GRAVITY_BOULDER.get())) {
            GravityBoulderNetwork.requestLaunch(minecraft.player.tickCount, 0L);
        }
        attackWasDown = attackDown;
    }

    private GravityBoulderClientInput() {
    }
}
