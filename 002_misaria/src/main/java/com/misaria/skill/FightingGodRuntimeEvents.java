/*
 * Runs after every entity tick, but only for players and clones. For server players, it first
 * sanitizes worn armor through FightingGodArmorTransaction. It then restores a recorded armor
 * transaction once the golden armor is no longer active, so swapped gear returns when the effect
 * ends. Afterwards, players and clones alike pass the tick to the Golden Shell skill's fastTick.
 */
package com.misaria.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "misaria")
public final class FightingGodRuntimeEvents {
    private FightingGodRuntimeEvents() {}

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)
                || !(living instanceof Player || living instanceof CloneEntity)) return;
        // Armor handling applies only to server players. Clones and client-side players go
        // straight to the skill tick.
        if (living instanceof ServerPlayer player) {
            FightingGodArmorTransaction.sanitizeWearer(player);
            if (FightingGodArmorTransaction.hasTransaction(player)
                    && !FightingGodHooks.hasActiveGoldenArmor(player)) {
                FightingGodArmorTransaction.restore(player);
            }
        }
        ManasSkillInstance instance = FightingGodHooks.findGoldenBody(living);
        if (instance != null && instance.getSkill() instanceof GoldenShellSkill body) {
            body.fastTick(instance, living);
        }
    }
}
