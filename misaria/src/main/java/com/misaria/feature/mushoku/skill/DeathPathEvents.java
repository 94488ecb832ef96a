/*
 * Routes server events into the Death path skills: per-tick upkeep for living entities, Death's
 * Feast kill recording, damage cancellation for hard-stunned attackers, and clearing of
 * UndeadSkill transient state on shutdown. installSkillGuards is separate from the annotated
 * handlers and must be called to register ManasCore hooks that refuse skill activation and
 * toggling while an entity is hard-stunned or hard-confused. blocksLockOn and blocksSkillToggle
 * expose related checks as plain queries.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.relationship.MisariaAllyHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Event router for the Death path. Per-tick behavior is delegated to the skill classes.
 */
@EventBusSubscriber(modid = "misaria")
public final class DeathPathEvents {

    /**
     * Keeps the skill guards from registering twice; compareAndSet lets only the first caller of
     * installSkillGuards through, even when calls race on several threads.
     */
    private static final AtomicBoolean SKILL_GUARDS_INSTALLED = new AtomicBoolean();

    public static void installSkillGuards() {
        if (!SKILL_GUARDS_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        // Hard stun refuses every activation, while hard confusion refuses only a skill that can
        // be toggled, so other activations still pass; the null check covers a changed holder with
        // no instance.
        SkillEvents.ACTIVATE_SKILL.register((SkillEvents.SkillActivationEvent) (changed, entity, skillInstance, mode) -> {
            if (DeathPathSupport.isHardStunned(entity)) return EventResult.interruptFalse();
            io.github.manasmods.manascore.skill.api.ManasSkillInstance activated = changed.get();
            if (DeathPathSupport.isHardConfused(entity)
                    && activated != null
                    && activated.getSkill().canBeToggled(activated, entity)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // Toggling is refused under either condition, matching blocksSkillToggle.
        SkillEvents.TOGGLE_SKILL.register((changed, entity) ->
                DeathPathSupport.isHardStunned(entity) || DeathPathSupport.isHardConfused(entity)
                        ? EventResult.interruptFalse()
                        : EventResult.pass());
    }

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living) {
            // Game time is read once so the pruning below measures exposure against the level
            // clock rather than the entity's own tickCount.
            long now = living.level().getGameTime();
            DeathPathSupport.enforceHardStun(living);
            UndeadSkill.tickMirageBleed(living);
            // Pruning runs when the entity's tickCount is a multiple of 20, so an entity at
            // tickCount 40 prunes but one at 41 does not.
            if (living.tickCount % 20 == 0) {
                DeathPathSupport.pruneRequiemExposure(living, now);
            }
            // When Death God is found, only its fastTick runs; Undead's fastTick runs only when no
            // Death God instance is found.
            ManasSkillInstance ultimate = DeathPathSupport.findSkill(living, DeathGodSkill.class);
            if (ultimate != null && ultimate.getSkill() instanceof DeathGodSkill skill) {
                skill.fastTick(ultimate, living);
            } else {
                ManasSkillInstance unique = DeathPathSupport.findSkill(living, UndeadSkill.class);
                if (unique != null && unique.getSkill() instanceof UndeadSkill skill) {
                    skill.fastTick(unique, living);
                }
            }
        }
    }

    /** Records Death's Feast kills for killers that hold Death God. */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Canceled deaths, kills by non-living sources and self-kills record nothing.
        if (event.isCanceled()
                || !(event.getSource().getEntity() instanceof LivingEntity killer)
                || killer == event.getEntity()) {
            return;
        }
        // With ally protection enabled in config, killing a protected target gives the killer no
        // Feast progress.
        if (MisariaConfig.VALUES.protectAlliesFromProgress.get()
                && MisariaAllyHelper.isProtected(killer, event.getEntity())) {
            return;
        }
        ManasSkillInstance manager = DeathPathSupport.findSkill(killer, DeathGodSkill.class);
        if (manager != null) {
            DeathGodSkill.recordDeathsFeastKill(manager, killer, event.getEntity());
        }
    }

    /** Hard-stunned attackers cannot deal damage. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && DeathPathSupport.isHardStunned(attacker)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        UndeadSkill.clearTransientState();
    }

    /**
     * True when the entity holds either Death path skill, whatever its stun or confusion state.
     */
    public static boolean blocksLockOn(LivingEntity entity) {
        return DeathPathSupport.findSkill(entity, DeathGodSkill.class) != null
                || DeathPathSupport.findSkill(entity, UndeadSkill.class) != null;
    }

    public static boolean blocksSkillToggle(LivingEntity entity) {
        return DeathPathSupport.isHardStunned(entity) || DeathPathSupport.isHardConfused(entity);
    }

    private DeathPathEvents() {}
}
