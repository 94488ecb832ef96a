/*
 * Listens on the NeoForge bus for place events from falling blocks that carry a terrain owner UUID
 * in their persistent data. It re-checks each landing with TerrainProtection.allows, using the
 * owner and a default gravity boulder skill instance, and cancels the placement when that check
 * fails.
 */
package com.misaria.shared.terrain;

import com.misaria.feature.gravity.magic.GravityBoulderMagic;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Final normal-event authorization for transformed debris touching terrain. */
@EventBusSubscriber(modid = "misaria")
public final class TerrainProtectionEvents {
	private TerrainProtectionEvents() {
	}
	/** Cancels transformed-debris placement when the owner, region, or another block-place claimant denies it. */
	@SubscribeEvent
	public static void onDebrisPlace(BlockEvent.EntityPlaceEvent event) {
		// Other entities, untagged falling blocks and client levels pass through unchanged.
		if (!(event.getEntity() instanceof FallingBlockEntity falling)
				|| !falling.getPersistentData().hasUUID("MisariaTerrainOwner")
				|| !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		UUID ownerId = falling.getPersistentData().getUUID("MisariaTerrainOwner");
		// If the owner is not loaded or not living, the owner is null, allows returns false and
		// the placement is cancelled.
		LivingEntity owner = level.getEntity(ownerId) instanceof LivingEntity living ? living : null;
		// A fresh default instance stands in as the skill for the gamerule and grief-event checks.
		TensuraSkillInstance skill = ((GravityBoulderMagic) MisariaMagics.GRAVITY_BOULDER.get()).createDefaultInstance();
		if (!TerrainProtection.allows(level, event.getPos(), falling.getBlockState(), skill, owner)) {
			event.setCanceled(true);
		}
	}
}
