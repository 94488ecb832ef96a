/*
 * Routes player input and lifecycle events to the boulder spell. Left-clicks try to launch the
 * held boulder, while logout and death of a server player clear whatever boulder that player
 * holds.
 */
package com.misaria.feature.gravity.event;

import com.misaria.feature.gravity.magic.GravityBoulderMagic;
import com.misaria.feature.gravity.network.GravityBoulderNetwork;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "misaria")
public final class GravityBoulderEvents {
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        // Cancels only when the target is the player's own held boulder and the launch succeeded,
        // so the attack does not go through.
        if (event.getEntity() instanceof ServerPlayer player && GravityBoulderMagic.isHeldBy(player, event.getTarget()) && GravityBoulderMagic.launch(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void empty(PlayerInteractEvent.LeftClickEmpty event) {
        // Clicking air is handled on the client, so the launch is sent as a network request with
        // the tick count and 0 as arguments.
        if (event.getEntity().level().isClientSide && SkillUtils.hasSkill(event.getEntity(), MisariaMagics.GRAVITY_BOULDER.get())) GravityBoulderNetwork.requestLaunch(event.getEntity().tickCount, 0L);
    }
    @SubscribeEvent
    public static void block(PlayerInteractEvent.LeftClickBlock event) {
        // A block left-click launches when possible and is then cancelled so the click does not
        // act on the block.
        if (event.getEntity() instanceof ServerPlayer player && GravityBoulderMagic.launch(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) GravityBoulderMagic.clearOwner(player); }
    @SubscribeEvent
    public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) GravityBoulderMagic.clearOwner(player); }
    private GravityBoulderEvents() {}
}
