/*
 * Connects server game events to four sword skills and a time-freeze mechanic. On each server
 * entity tick, captured projectiles advance and frozen entities are held. Then one skill from each
 * of two pairs gets its fast tick, and the first skill of a pair wins over the second. Attacks,
 * interactions, item use, projectile impacts and damage from frozen sources are cancelled. Death
 * and logout clear per-entity skill state using the same pair preference. Server stop clears
 * shared state. The skill guards take effect only once installSkillGuards is called.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.registry.MisariaTags;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "misaria")
public final class NorthSwordPathEvents {
	/**
	 * Set by compareAndSet, so repeated or concurrent calls to installSkillGuards register the two
	 * listeners only once.
	 */
	private static final AtomicBoolean SKILL_GUARDS_INSTALLED = new AtomicBoolean();

	// Blocks skill activation and toggling while the owner is frozen or god-slaying suppressed; registers only once.
	public static void installSkillGuards() {
		if (SKILL_GUARDS_INSTALLED.compareAndSet(false, true)) {
			// pass lets activation go on; interruptFalse refuses it when either freeze or
			// suppression holds for the owner.
			SkillEvents.ACTIVATE_SKILL.register((changed, owner, key, mode) -> !LongswordTimeFreeze.isFrozen(owner)
					&& !SwordGodGalFarionSkill.isGodSlayingSuppressed(owner)
					? EventResult.pass() : EventResult.interruptFalse());
			SkillEvents.TOGGLE_SKILL.register((changed, owner) -> !LongswordTimeFreeze.isFrozen(owner)
					&& !SwordGodGalFarionSkill.isGodSlayingSuppressed(owner)
					? EventResult.pass() : EventResult.interruptFalse());
		}
	}

	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		// Client ticks are ignored, so all of this tick work runs on the server only.
		if (event.getEntity().level().isClientSide()) return;
		if (event.getEntity() instanceof Projectile projectile) {
			NorthGodKalmanSkill.tickCapturedProjectile(projectile);
		}
		// Runs for every entity, living or not, before the filter below, so frozen projectiles and
		// items are held too.
		LongswordTimeFreeze.holdIfFrozen(event.getEntity());
		// Only unfrozen players and clones get skill ticks; a frozen owner's skills pause until
		// the freeze ends.
		if (!(event.getEntity() instanceof LivingEntity owner) || LongswordTimeFreeze.isFrozen(owner)
				|| !(owner instanceof Player) && !(owner instanceof CloneEntity)) return;
		// The loop keeps the last matching instance of each kind. The else-if chains keep North
		// God and Trickster apart, and likewise Sword God and Fencer.
		ManasSkillInstance northGod = null, trickster = null, swordGod = null, fencer = null;
		for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
			if (learned.getSkill() instanceof NorthGodKalmanSkill) northGod = learned;
			else if (learned.getSkill() instanceof TricksterSkill) trickster = learned;
			if (learned.getSkill() instanceof SwordGodGalFarionSkill) swordGod = learned;
			else if (learned.getSkill() instanceof FencerSkill) fencer = learned;
		}
		// Trickster ticks only when North God isn't learned. An owner with all four skills ticks
		// North God and Sword God. An owner with Trickster and Fencer ticks both of those.
		if (northGod != null && northGod.getSkill() instanceof NorthGodKalmanSkill skill) {
			skill.fastTick(northGod, owner);
		} else if (trickster != null && trickster.getSkill() instanceof TricksterSkill skill) {
			skill.fastTick(trickster, owner);
		}
		if (swordGod != null && swordGod.getSkill() instanceof SwordGodGalFarionSkill skill) {
			skill.fastTick(swordGod, owner);
		} else if (fencer != null && fencer.getSkill() instanceof FencerSkill skill) {
			skill.fastTick(fencer, owner);
		}
	}

	@SubscribeEvent
	public static void onCriticalHit(CriticalHitEvent event) {
		var player = event.getEntity();
		// Only weapons in the fencer tag can be forced to crit.
		if (!player.getMainHandItem().is(MisariaTags.FENCER_WEAPONS)) return;
		ManasSkillInstance swordStyle = findSkill(player, SwordGodGalFarionSkill.class);
		// Sword God is checked first; Fencer counts only when Sword God isn't learned. The chosen
		// instance must be toggled on.
		if (swordStyle == null) swordStyle = findSkill(player, FencerSkill.class);
		if (swordStyle != null && swordStyle.isToggled()) {
			event.setCriticalHit(true);
			// max keeps a larger multiplier from elsewhere: 1.2 becomes 1.5, but 2.0 stays 2.0.
			event.setDamageMultiplier(Math.max(event.getDamageMultiplier(), 1.5f));
		}
	}

	@SubscribeEvent
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		Projectile projectile = event.getProjectile();
		// Short-circuit order matters. handleSingularityImpact runs only for unfrozen projectiles,
		// and the capture check runs only when that call returns false.
		if (LongswordTimeFreeze.isFrozen(projectile)
				|| NorthGodKalmanSkill.handleSingularityImpact(projectile, event.getRayTraceResult())
				|| NorthGodKalmanSkill.isWorldLineCaptured(projectile)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onAttackEntity(AttackEntityEvent event) {
		if (event.getEntity().level().isClientSide()) return;
		if (LongswordTimeFreeze.isFrozen(event.getEntity())) {
			event.setCanceled(true);
			return;
		}
		// Runs before the attack resolves, whether or not the skill is toggled, and for any
		// target.
		ManasSkillInstance swordGod = findSkill(event.getEntity(), SwordGodGalFarionSkill.class);
		if (swordGod != null) {
			SwordGodGalFarionSkill.prepareGodSlayingHit(swordGod, event.getEntity(), event.getTarget());
		}
	}

	@SubscribeEvent
	public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		cancelFrozenInteraction(event);
	}

	@SubscribeEvent
	public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
		cancelFrozenInteraction(event);
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		cancelFrozenInteraction(event);
	}

	@SubscribeEvent
	public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
		cancelFrozenInteraction(event);
	}

	@SubscribeEvent
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		cancelFrozenInteraction(event);
	}

	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		// Flagged decoy clones refuse all interaction, and this happens before any frozen check.
		if (event.getTarget() instanceof CloneEntity clone
				&& clone.getPersistentData().getBoolean("misaria_trickster_feint_decoy")) {
			event.setCanceled(true);
			return;
		}
		cancelFrozenInteraction(event);
	}

	@SubscribeEvent
	public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (event.getTarget() instanceof CloneEntity clone
				&& clone.getPersistentData().getBoolean("misaria_trickster_feint_decoy")) {
			event.setCanceled(true);
			return;
		}
		cancelFrozenInteraction(event);
	}

	@SubscribeEvent
	public static void onUseItem(LivingEntityUseItemEvent.Start event) {
		if (LongswordTimeFreeze.isFrozen(event.getEntity())) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Clears skill state so nothing carries over past death.
		clearRuntimeState(event.getEntity());
	}

	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Blocks the hit if either the responsible entity or the direct one, such as a projectile
		// it fired, is frozen.
		if (LongswordTimeFreeze.isFrozen(event.getSource().getEntity())
				|| LongswordTimeFreeze.isFrozen(event.getSource().getDirectEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		clearRuntimeState(event.getEntity());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Static state not tied to one entity is dropped here, since logout and death only clear
		// per-entity state.
		SwordGodGalFarionSkill.clearTimeFreezeState();
		FencerSkill.clearAllTransientCombatState();
	}

	/**
	 * Uses the same preference as the tick handler, but findSkill takes the first match, not the
	 * last.
	 */
	private static void clearRuntimeState(LivingEntity entity) {
		ManasSkillInstance northGod = findSkill(entity, NorthGodKalmanSkill.class);
		if (northGod != null && northGod.getSkill() instanceof NorthGodKalmanSkill skill) {
			skill.clearRuntimeState(northGod, entity);
		} else {
			ManasSkillInstance trickster = findSkill(entity, TricksterSkill.class);
			if (trickster != null && trickster.getSkill() instanceof TricksterSkill skill) skill.clearRuntimeState(trickster, entity);
		}
		ManasSkillInstance swordGod = findSkill(entity, SwordGodGalFarionSkill.class);
		if (swordGod != null && swordGod.getSkill() instanceof SwordGodGalFarionSkill skill) {
			skill.clearRuntimeState(swordGod, entity);
		} else {
			ManasSkillInstance fencer = findSkill(entity, FencerSkill.class);
			if (fencer != null && fencer.getSkill() instanceof FencerSkill skill) skill.clearRuntimeState(fencer, entity);
		}
	}

	private static void cancelFrozenInteraction(PlayerInteractEvent event) {
		// The event itself must be cancellable; for a subclass that isn't an ICancellableEvent,
		// nothing is cancelled even when frozen.
		if (LongswordTimeFreeze.isFrozen(event.getEntity()) && event instanceof ICancellableEvent cancellable) {
			cancellable.setCanceled(true);
		}
	}

	/**
	 * Subclasses match through isInstance. Returns null when nothing matches, so callers must
	 * check for null.
	 */
	private static ManasSkillInstance findSkill(LivingEntity owner, Class<?> type) {
		return SkillAPI.getSkillsFrom(owner).getLearnedSkills().stream()
				.filter(skill -> type.isInstance(skill.getSkill()))
				.findFirst().orElse(null);
	}

	/**
	 * Not meant to be created; every handler is static.
	 */
	private NorthSwordPathEvents() {
	}
}
