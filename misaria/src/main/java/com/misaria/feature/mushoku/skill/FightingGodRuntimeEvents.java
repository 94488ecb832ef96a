/*
 * Runs golden-body upkeep for players and clones after each of their ticks. Server players first
 * have their armor transaction sanitized, and it is restored once the Fighting God armor is no
 * longer active. Then any golden body whose skill is a GoldenShellSkill runs its fast tick.
 */
package com.misaria.feature.mushoku.skill;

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
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Every other entity type returns here, so the skill lookups below run only for players
        // and CloneEntity instances.
        if (!(event.getEntity() instanceof LivingEntity entity)
                || (!(entity instanceof Player) && !(entity instanceof CloneEntity))) {
            return;
        }
        if (entity instanceof ServerPlayer player) {
            FightingGodArmorTransaction.sanitizeWearer(player);
            // A pending transaction is restored on the first tick where the armor reads as
            // inactive, and this is checked on every tick of a server player.
            if (FightingGodArmorTransaction.hasTransaction(player) && !FightingGodHooks.hasActiveGoldenArmor(player)) {
                FightingGodArmorTransaction.restore(player);
            }
        }
        ManasSkillInstance instance = FightingGodHooks.findGoldenBody(entity);
        if (instance != null && instance.getSkill() instanceof GoldenShellSkill body) {
            // This step is not limited to server players; it also runs for clones and on whichever
            // side ticks the entity.
            body.fastTick(instance, entity);
        }
    }

    private FightingGodRuntimeEvents() {
    }
}
