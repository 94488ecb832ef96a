/*
 * Wires skill behaviour for the north-god, trickster, sword-god and fencer skills into game
 * events. Server-side entity ticks drive captured projectiles, the hold on frozen entities and
 * each skill's fast tick. Handlers for attacks, clicks, item use, projectile hits and incoming
 * damage are cancelled while the acting entity is frozen by the longsword time freeze. Per-entity
 * skill state is cleared on death and logout, and static skill state is cleared when the server
 * stops. installSkillGuards must be called from elsewhere, since it is not an event subscriber.
 */
package com.misaria.skill;

import com.misaria.data.MisariaTags;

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
     * Set once by installSkillGuards so the skill listeners are registered at most one time.
     */
    private static final AtomicBoolean SKILL_GUARDS_INSTALLED = new AtomicBoolean();

    private NorthSwordPathEvents() {
    }

    /** Blocks skill activation and toggling while the owner is frozen or god-slaying suppressed. */
    public static void installSkillGuards() {
        // compareAndSet lets only the first caller continue, even under concurrent calls; later
        // calls return without adding duplicate listeners.
        if (!SKILL_GUARDS_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        // interruptFalse stops the activation; pass lets other listeners and the default handling
        // decide.
        SkillEvents.ACTIVATE_SKILL.register((SkillEvents.SkillActivationEvent) (changed, owner, key, mode) ->
                LongswordTimeFreeze.isFrozen(owner) || SwordGodGalFarionSkill.isGodSlayingSuppressed(owner)
                        ? EventResult.interruptFalse()
                        : EventResult.pass());
        SkillEvents.TOGGLE_SKILL.register((SkillEvents.SkillToggleEvent) (changed, owner) ->
                LongswordTimeFreeze.isFrozen(owner) || SwordGodGalFarionSkill.isGodSlayingSuppressed(owner)
                        ? EventResult.interruptFalse()
                        : EventResult.pass());
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // All of the tick logic runs only on the server.
        if (event.getEntity().level().isClientSide) {
            return;
        }
        if (event.getEntity() instanceof Projectile projectile) {
            // Runs for every projectile, even a frozen one, before the freeze hold is applied.
            NorthGodKalmanSkill.tickCapturedProjectile(projectile);
        }
        // Applied to any entity, not just living ones, so frozen projectiles and items are held
        // too.
        LongswordTimeFreeze.holdIfFrozen(event.getEntity());
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // A frozen living entity gets no skill fast tick this tick.
        if (LongswordTimeFreeze.isFrozen(living)) {
            return;
        }
        // Only players and clones get skill fast ticks.
        if (!(living instanceof Player) && !(living instanceof CloneEntity)) {
            return;
        }
        ManasSkillInstance northGod = null;
        ManasSkillInstance trickster = null;
        ManasSkillInstance swordGod = null;
        ManasSkillInstance fencer = null;
        // If several learned skills match one type, the later one in iteration order wins, because
        // each match overwrites the variable.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(living).getLearnedSkills()) {
            if (learned.getSkill() instanceof NorthGodKalmanSkill) {
                northGod = learned;
            } else if (learned.getSkill() instanceof TricksterSkill) {
                trickster = learned;
            }
            if (learned.getSkill() instanceof SwordGodGalFarionSkill) {
                swordGod = learned;
            } else if (learned.getSkill() instanceof FencerSkill) {
                fencer = learned;
            }
        }
        // Within each pair only one skill ticks: the north god takes priority over the trickster,
        // and the sword god over the fencer.
        if (northGod != null && northGod.getSkill() instanceof NorthGodKalmanSkill northGodSkill) {
            northGodSkill.fastTick(northGod, living);
        } else if (trickster != null && trickster.getSkill() instanceof TricksterSkill tricksterSkill) {
            tricksterSkill.fastTick(trickster, living);
        }
        if (swordGod != null && swordGod.getSkill() instanceof SwordGodGalFarionSkill swordGodSkill) {
            swordGodSkill.fastTick(swordGod, living);
        } else if (fencer != null && fencer.getSkill() instanceof FencerSkill fencerSkill) {
            fencerSkill.fastTick(fencer, living);
        }
    }

    @SubscribeEvent
    public static void onCriticalHit(CriticalHitEvent event) {
        Player player = event.getEntity();
        // Requires a main-hand item in the fencer weapon tag and a learned sword-god or fencer
        // skill.
        if (!player.getMainHandItem().is(MisariaTags.FENCER_WEAPONS)) {
            return;
        }
        boolean swordStyle = findSkill(player, SwordGodGalFarionSkill.class) != null
                || findSkill(player, FencerSkill.class) != null;
        if (!swordStyle) {
            return;
        }
        // Forces a critical hit, even when vanilla rules would not give one.
        event.setCriticalHit(true);
        // Raises the multiplier to at least 1.5 without lowering a higher one: 1.0 becomes 1.5,
        // while 2.0 stays 2.0.
        event.setDamageMultiplier(Math.max(event.getDamageMultiplier(), 1.5F));
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        // The checks run in order, and the first match cancels the impact and returns, so a frozen
        // projectile never reaches the singularity handler.
        if (LongswordTimeFreeze.isFrozen(projectile)) {
            event.setCanceled(true);
            return;
        }
        // The handler returns true when it has dealt with the impact itself; the vanilla hit is
        // then cancelled.
        if (NorthGodKalmanSkill.handleSingularityImpact(projectile, event.getRayTraceResult())) {
            event.setCanceled(true);
            return;
        }
        if (NorthGodKalmanSkill.isWorldLineCaptured(projectile)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide) {
            return;
        }
        // A frozen attacker cannot swing at all.
        if (LongswordTimeFreeze.isFrozen(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        ManasSkillInstance swordGod = findSkill(event.getEntity(), SwordGodGalFarionSkill.class);
        if (swordGod != null) {
            // Runs before the attack resolves, so the sword-god skill can prepare its hit on this
            // target first.
            SwordGodGalFarionSkill.prepareGodSlayingHit(swordGod, event.getEntity(), event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // The five click handlers below share one freeze check.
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
        // Feint decoy clones cannot be interacted with
        if (event.getTarget() instanceof CloneEntity clone
                && clone.getPersistentData().getBoolean("misaria_trickster_feint_decoy")) {
            // The decoy check comes before the freeze check, so decoys are blocked for every
            // player.
            event.setCanceled(true);
            return;
        }
        cancelFrozenInteraction(event);
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Same decoy rule as onEntityInteract, applied to the position-specific interaction event.
        if (event.getTarget() instanceof CloneEntity clone
                && clone.getPersistentData().getBoolean("misaria_trickster_feint_decoy")) {
            event.setCanceled(true);
            return;
        }
        cancelFrozenInteraction(event);
    }

    @SubscribeEvent
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        // Stops a frozen entity from starting to use an item such as food or a bow.
        if (LongswordTimeFreeze.isFrozen(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        clearRuntimeState(event.getEntity());
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Checks both the attacker and the direct entity, such as a projectile, so damage from
        // either one while frozen is cancelled.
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
        // Clears static state held across entities, since per-entity cleanup on death and logout
        // does not cover a server stop.
        SwordGodGalFarionSkill.clearTimeFreezeState();
        FencerSkill.clearAllTransientCombatState();
    }

    /**
     * Follows the same priority as the tick: trickster state is cleared only when no north-god
     * skill is found, and fencer state only when no sword-god skill is found.
     */
    private static void clearRuntimeState(LivingEntity entity) {
        ManasSkillInstance northGod = findSkill(entity, NorthGodKalmanSkill.class);
        if (northGod != null && northGod.getSkill() instanceof NorthGodKalmanSkill northGodSkill) {
            northGodSkill.clearRuntimeState(northGod, entity);
        } else {
        ManasSkillInstance trickster = findSkill(entity, TricksterSkill.class);
        if (trickster != null && trickster.getSkill() instanceof TricksterSkill tricksterSkill) {
            tricksterSkill.clearRuntimeState(trickster, entity);
        }
        }
        ManasSkillInstance swordGod = findSkill(entity, SwordGodGalFarionSkill.class);
        if (swordGod != null && swordGod.getSkill() instanceof SwordGodGalFarionSkill swordGodSkill) {
            swordGodSkill.clearRuntimeState(swordGod, entity);
        } else {
        ManasSkillInstance fencer = findSkill(entity, FencerSkill.class);
        if (fencer != null && fencer.getSkill() instanceof FencerSkill fencerSkill) {
            fencerSkill.clearRuntimeState(fencer, entity);
        }
        }
    }

    private static void cancelFrozenInteraction(PlayerInteractEvent event) {
        // Only cancels subclasses that are cancellable events; for any other subclass the call
        // does nothing.
        if (LongswordTimeFreeze.isFrozen(event.getEntity()) && event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
        }
    }

    /**
     * Returns the first learned skill whose skill is an instance of type, including subclasses, or
     * null when none matches.
     */
    private static ManasSkillInstance findSkill(LivingEntity owner, Class<?> type) {
        return SkillAPI.getSkillsFrom(owner).getLearnedSkills().stream()
                .filter(learned -> type.isInstance(learned.getSkill()))
                .findFirst()
                .orElse(null);
    }
}
