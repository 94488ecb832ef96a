/*
 * Wires the death-path skills into game events. Every living entity's post-tick enforces hard
 * stun, advances mirage bleed, prunes requiem exposure and runs the fast tick of its learned
 * skill. Deaths feed the killer's DeathGodSkill feast record, and damage from hard-stunned
 * attackers is cancelled. Once installSkillGuards has registered its listeners, hard stun and hard
 * confusion, both read through DeathPathSupport, also veto skill activation and toggling. Server
 * shutdown clears UndeadSkill's transient state.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.util.MisariaAllyHelper;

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

@EventBusSubscriber(modid = "misaria")
public final class DeathPathEvents {
    /**
     * Makes installSkillGuards idempotent: compareAndSet lets only the first caller register, so
     * repeated calls never add duplicate listeners.
     */
    private static final AtomicBoolean SKILL_GUARDS_INSTALLED = new AtomicBoolean();

    public static void installSkillGuards() {
        if (!SKILL_GUARDS_INSTALLED.compareAndSet(false, true)) return;
        // Stun blocks any activation. Confusion blocks only when the skill being activated can be
        // toggled, and a null activated instance passes.
        SkillEvents.ACTIVATE_SKILL.register((changed, owner, instance, slot) -> {
            if (DeathPathSupport.isHardStunned(owner)) return EventResult.interruptFalse();
            ManasSkillInstance activated = changed.get();
            return DeathPathSupport.isHardConfused(owner) && activated != null
                    && activated.getSkill().canBeToggled(activated, owner)
                    ? EventResult.interruptFalse() : EventResult.pass();
        });
        SkillEvents.TOGGLE_SKILL.register((changed, owner) -> DeathPathSupport.isHardStunned(owner) || DeathPathSupport.isHardConfused(owner) ? EventResult.interruptFalse() : EventResult.pass());
    }

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        long now = living.level().getGameTime();
        DeathPathSupport.enforceHardStun(living);
        UndeadSkill.tickMirageBleed(living);
        // Exposure pruning runs once every 20 of the entity's own ticks, not every tick.
        if (living.tickCount % 20 == 0) DeathPathSupport.pruneRequiemExposure(living, now);
        ManasSkillInstance ultimate = DeathPathSupport.findSkill(living, DeathGodSkill.class);
        // A learned DeathGodSkill takes precedence: the return skips UndeadSkill's fast tick, so
        // an entity with both skills runs only the ultimate's.
        if (ultimate != null && ultimate.getSkill() instanceof DeathGodSkill deathGod) {
            deathGod.fastTick(ultimate, living);
            return;
        }
        ManasSkillInstance unique = DeathPathSupport.findSkill(living, UndeadSkill.class);
        if (unique != null && unique.getSkill() instanceof UndeadSkill undead) undead.fastTick(unique, living);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Because && binds tighter than ||, the ally check applies only when
        // protectAlliesFromProgress is enabled. Cancelled deaths, self-kills and non-living
        // killers never record a kill.
        if (event.isCanceled() || !(event.getSource().getEntity() instanceof LivingEntity killer)
                || event.getEntity() == killer
                || MisariaConfig.VALUES.protectAlliesFromProgress.get()
                && MisariaAllyHelper.isProtected(killer, event.getEntity())) return;
        ManasSkillInstance deathGod = DeathPathSupport.findSkill(killer, DeathGodSkill.class);
        if (deathGod != null) DeathGodSkill.recordDeathsFeastKill(deathGod, killer, event.getEntity());
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Cancels any hit whose source entity is hard-stunned, so a stunned attacker cannot deal
        // damage.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && DeathPathSupport.isHardStunned(attacker)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        UndeadSkill.clearTransientState();
    }

    /**
     * True when the candidate has learned either death-path skill.
     */
    public static boolean blocksLockOn(LivingEntity candidate) {
        return DeathPathSupport.findSkill(candidate, DeathGodSkill.class) != null
                || DeathPathSupport.findSkill(candidate, UndeadSkill.class) != null;
    }

    /**
     * Same condition the TOGGLE_SKILL guard uses.
     */
    public static boolean blocksSkillToggle(LivingEntity candidate) {
        return DeathPathSupport.isHardStunned(candidate) || DeathPathSupport.isHardConfused(candidate);
    }

    private DeathPathEvents() {}
}
