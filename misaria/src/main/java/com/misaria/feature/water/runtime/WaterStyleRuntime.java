/*
 * Runs the server side of a water sword style for players. A per-player timeline started by
 * ensureTicking calls tick every game tick. press, hold and release start, sustain or end one
 * timed technique per player. Each technique is an Action subclass stored in the ACTIONS channel
 * by player UUID, so starting one ends the previous one, and cleanupAction then applies cooldowns
 * and trial rewards. Damage and projectile hooks look up the defender's Action to counter, capture
 * or cut. Endless Current stacks, pending echo cuts and pending Heavenfall impacts live in
 * separate channels that tick drains and clear empties together.
 */
package com.misaria.feature.water.runtime;

import com.misaria.feature.water.WaterCombatMath;
import com.misaria.feature.water.WaterFlowCooldownPolicy;
import com.misaria.feature.water.WaterTechniqueTimeline;
import com.misaria.feature.water.data.WaterDiscoveryRuntime;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.feature.water.data.WaterTrialRules;
import com.misaria.feature.water.skill.WaterGodReidaReiaSkill;
import com.misaria.feature.water.skill.WaterSaintSkill;
import com.misaria.platform.config.WaterStyleConfig;
import com.misaria.registry.MisariaTags;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.combat.OwnedAttributeModifiers;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.terrain.ProgressiveTerrainOperations;
import com.misaria.shared.vfx.AttachedEffectTransform;
import com.misaria.shared.vfx.network.SwordCutNetwork;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WaterStyleRuntime {
    /**
     * Mode ids that callers pass to press, hold and release; they are also stored in session
     * metadata and damage sources. Action reads the range STILLWATER..HEAVENFALL as an index into
     * WaterStyleData.Art at mode minus one, so these values must stay in that order.
     */
    public static final int FLOW = 0;
    public static final int STILLWATER = 1;
    public static final int HORIZON = 2;
    public static final int RIPTIDE = 3;
    public static final int ENDLESS_CURRENT = 4;
    public static final int HEAVENFALL = 5;
    public static final int DEPRIVATION = 6;
    /**
     * Mode stamped on damage from echo cuts and Deprivation cuts. Like HEAVENFALL, it makes
     * source() set a resistance bypass, and press has no case for it.
     */
    public static final int INTERNAL_ART_DAMAGE = 90;

    private static final int WATER = -666447884, WATER_PALE = -389416705;
    private static final int WATER_DEEP = -668895304, DOMAIN = -660841217;
    /**
     * Ids under which tickCurrent adds, and clearCurrent removes, the Endless Current movement and
     * attack speed modifiers.
     */
    private static final ResourceLocation MOVE_MODIFIER = id("water_current_movement");
    private static final ResourceLocation ATTACK_SPEED_MODIFIER = id("water_current_attack_speed");
    /**
     * Bit flags ORed into CurrentState.trialSources to record how stacks were gained during a
     * trial window; currentTrial reports how many distinct bits are set.
     */
    private static final int CURRENT_SWORD = 1, CURRENT_FLOW = 4;
    /**
     * Backs nonce(), which draws the non-zero ids used for sessions and echo cuts.
     */
    private static final SecureRandom NONCES = new SecureRandom();

    /**
     * Holds one repeating task per player UUID; ensureTicking starts it and clear cancels it.
     */
    private static final AbilitySessionRegistry.TimedChannel TICKS =
            AbilitySessionRegistry.timedChannel(id("water/timeline"));
    /**
     * Holds at most one Action per player. Ending an entry through end calls cleanupAction with
     * the reason, and that is where cooldowns, trial completion and effect stopping happen.
     */
    private static final AbilitySessionRegistry.ManagedChannel<Action> ACTIONS =
            AbilitySessionRegistry.managedChannel(id("water/action"), WaterStyleRuntime::cleanupAction);
    /**
     * Endless Current stack and trial state per player, created on demand and removed by
     * clearCurrent.
     */
    private static final AbilitySessionRegistry.Channel<CurrentState> CURRENTS =
            AbilitySessionRegistry.channel(id("water/current"));
    /**
     * Echo cuts waiting for their tick, per player. They outlive the Action that queued them and
     * are drained by tickDelayed.
     */
    private static final AbilitySessionRegistry.Channel<List<DelayedCut>> DELAYED =
            AbilitySessionRegistry.channel(id("water/delayed_cuts"));
    /**
     * Heavenfall strikes queued by releaseBasin, per player, and resolved by tickImpacts after the
     * basin session has already ended.
     */
    private static final AbilitySessionRegistry.Channel<List<HeavenfallImpact>> IMPACTS =
            AbilitySessionRegistry.channel(id("water/heavenfall_impacts"));

    private WaterStyleRuntime() {}

    /**
     * Starts the per-player timeline once; later calls return early while it is active. The task
     * cancels itself when the owner is no longer a living ServerPlayer, leaves the dimension
     * captured here, or has no water skill learned. The callback passed last calls clear for the
     * player.
     */
    public static void ensureTicking(ServerPlayer player) {
        if (TICKS.active(player.getUUID())) return;
        ResourceKey<Level> dimension = player.level().dimension();
        TICKS.start(player, (owner, now) -> {
            if (!(owner instanceof ServerPlayer current) || !current.isAlive()
                    || !current.level().dimension().equals(dimension)) return AbilitySessionRegistry.Result.CANCEL;
            ManasSkillInstance carrier = waterInstance(current);
            if (carrier == null) return AbilitySessionRegistry.Result.CANCEL;
            Action action = ACTIONS.get(current.getUUID());
            // The learned water skill instance can differ from the one that started the running
            // Action. That Action is ended as REPLACED so tick never drives it with an instance it
            // does not belong to.
            if (action != null && action.instance != carrier)
                ACTIONS.end(current.getUUID(), AbilitySessionRegistry.CleanupReason.REPLACED);
            tick(carrier, current);
            return AbilitySessionRegistry.Result.CONTINUE;
        }, () -> clear(player));
    }

    /**
     * Handles a key press. Cooldowns are reconciled first. Two toggles run before the cooldown
     * check: pressing DEPRIVATION during this instance's domain ends it, and pressing HEAVENFALL
     * during a Basin releases the basin early. Otherwise the mode must be off cooldown, any
     * running Action is ended as REPLACED, and the start method for the mode decides the result.
     */
    public static boolean press(ManasSkillInstance instance, ServerPlayer player, int mode) {
        ensureTicking(player);
        WaterCooldowns.reconcile(instance);
        Action active = ACTIONS.get(player.getUUID());
        if (mode == DEPRIVATION && active instanceof DomainField domain && domain.instance == instance) {
            ACTIONS.end(player.getUUID(), AbilitySessionRegistry.CleanupReason.RELEASED); return true;
        }
        if (mode == HEAVENFALL && active instanceof Basin basin) {
            releaseBasin(basin, AbilitySessionRegistry.CleanupReason.RELEASED); return true;
        }
        // A mode still on cooldown returns false and leaves the running Action untouched.
        if (!WaterCooldowns.ready(instance, mode)) return false;
        if (active != null) ACTIONS.end(player.getUUID(), AbilitySessionRegistry.CleanupReason.REPLACED);
        return switch (mode) {
            case FLOW -> startFlow(instance, player);
            case STILLWATER -> startStillwater(instance, player);
            case HORIZON -> startHorizon(instance, player);
            case RIPTIDE -> startRiptide(instance, player);
            case HEAVENFALL -> startBasin(instance, player);
            case DEPRIVATION -> startDomain(instance, player);
            // Endless Current starts no session here; it is switched through toggleCurrent. By
            // this point a running Action has already been ended.
            case ENDLESS_CURRENT -> false;
            default -> false;
        };
    }

    /**
     * Called while a key is held. For FLOW, a mastered ultimate instance starts Flow if its own
     * Flow is not running; for STILLWATER, the formation is started if needed. The matching
     * running Action is then sustained, and its aura cost is paid per tick as the per-second rate
     * divided by 20. Returning false means the hold does nothing or the action ran out of aura.
     */
    public static boolean hold(ManasSkillInstance instance, ServerPlayer player, int heldTicks, int mode) {
        WaterCooldowns.reconcile(instance);
        Action action = ACTIONS.get(player.getUUID());
        if (mode == FLOW && isUltimate(instance) && instance.isMastered(player)
                && !(action instanceof Flow flow && flow.instance == instance)) {
            if (!WaterCooldowns.ready(instance, FLOW) || !startFlow(instance, player)) return false;
            action = ACTIONS.get(player.getUUID());
        }
        if (mode == STILLWATER && !(action instanceof Stillwater formation && formation.instance == instance)) {
            if (!WaterCooldowns.ready(instance, STILLWATER) || !startStillwater(instance, player)) return false;
            action = ACTIONS.get(player.getUUID());
        }
        // Only an indefinite Flow (cooldown zero) is paid for per tick. A timed Flow falls through
        // to the final false and runs out its window on its own.
        if (mode == FLOW && action instanceof Flow flow && flow.instance == instance && flow.indefinite) {
            double cost = WaterStyleConfig.VALUES.water.perfectFlowAuraPerSecond.get() / 20.0;
            if (!drainAura(player, cost)) {
                // When aura runs out, the Flow ends as EXHAUSTED, and cleanupAction then starts
                // its cooldown.
                ACTIONS.end(player.getUUID(), AbilitySessionRegistry.CleanupReason.EXHAUSTED); return false;
            }
            return true;
        } else if (mode == HEAVENFALL && action instanceof Basin basin && basin.instance == instance) {
            return true;
        } else if (mode == STILLWATER && action instanceof Stillwater formation && formation.instance == instance) {
            // An ultimate formation pays 65% of the configured rate. For example, 10 aura per
            // second costs 10 * 0.65 / 20 = 0.325 per tick.
            double efficiency = formation.ultimate ? 0.65 : 1.0;
            if (!drainAura(player, WaterStyleConfig.VALUES.water.stillwaterAuraPerSecond.get() * efficiency / 20.0)) {
                ACTIONS.end(player.getUUID(), AbilitySessionRegistry.CleanupReason.EXHAUSTED); return false;
            }
            return true;
        }
        return false;
    }

    /**
     * On key release, an indefinite Flow and a Stillwater formation end as RELEASED, which starts
     * their cooldowns in cleanupAction. A Basin is discharged through releaseBasin. A timed Flow
     * is left to run until its window closes.
     */
    public static void release(ManasSkillInstance instance, ServerPlayer player, int mode) {
        WaterCooldowns.reconcile(instance);
        Action action = ACTIONS.get(player.getUUID());
        if (mode == FLOW && action instanceof Flow flow && flow.instance == instance && flow.indefinite) {
            ACTIONS.end(player.getUUID(), AbilitySessionRegistry.CleanupReason.RELEASED); return;
        } else if (mode == STILLWATER && action instanceof Stillwater formation && formation.instance == instance) {
            ACTIONS.end(player.getUUID(), AbilitySessionRegistry.CleanupReason.RELEASED); return;
        } else if (mode == HEAVENFALL && action instanceof Basin basin && basin.instance == instance) {
            releaseBasin(basin, AbilitySessionRegistry.CleanupReason.RELEASED);
        }
    }

    /**
     * Runs once per game tick from the timeline. The Action is advanced only if it belongs to this
     * instance, and it is invalidated if the player died or is in another level. The three side
     * channels are ticked on every call, even with no Action, so echoes and Heavenfall impacts
     * still resolve after their Action has ended.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        WaterCooldowns.reconcile(instance);
        long now = player.level().getGameTime();
        Action action = ACTIONS.get(player.getUUID());
        if (action != null && action.instance == instance) {
            if (!player.isAlive() || player.level() != action.owner.level())
                ACTIONS.end(player.getUUID(), AbilitySessionRegistry.CleanupReason.INVALIDATED);
            else if (action instanceof Flow flow) tickFlow(flow, now);
            else if (action instanceof Stillwater stillwater) tickStillwater(stillwater, now);
            else if (action instanceof Horizon horizon) tickHorizon(horizon, now);
            else if (action instanceof Riptide riptide) tickRiptide(riptide, now);
            else if (action instanceof Basin basin) tickBasin(basin, now);
            else if (action instanceof DomainField domain) tickDomain(domain, now);
        }
        tickCurrent(instance, player, now);
        tickDelayed(instance, player, now);
        tickImpacts(player, now);
    }

    /**
     * Hook for damage to the user. Returning false cancels the hit. Water-style damage, non-player
     * users, an Action of another instance, and attackers that are unresolved or protected all let
     * the hit through.
     */
    public static boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity user,
                                         DamageSource incoming, float amount) {
        if (isWaterAbilityDamage(incoming) || !(user instanceof ServerPlayer player)) return true;
        Action action = ACTIONS.get(player.getUUID());
        if (action == null || action.instance != instance) return true;
        LivingEntity attacker = MisariaAllyHelper.resolveDamageOwner(incoming);
        if (attacker == null || MisariaAllyHelper.isProtected(player, attacker)) return true;
        // A Basin absorbs the hit when captureBasin accepts it, and the checks below are then
        // skipped.
        if (action instanceof Basin basin && captureBasin(basin, incoming, amount)) return false;
        // Flow counters only hits that reflectable allows and whose contact point lies inside the
        // guard. The attacker is damaged and the incoming hit is cancelled.
        if (action instanceof Flow flow && reflectable(instance, user, incoming)
                && flowGuardContains(flow, incoming, attacker)) {
            counter(flow, incoming, amount, attacker); return false;
        } else if (action instanceof Stillwater formation
                && formationContainsSegment(
                attacker.position(), attacker.position(), formation)) {
            // Stillwater does not check reflectable. An attacker standing inside the formation,
            // tested as a zero-length segment at its position, is cut at full entry damage, and
            // the hit is cancelled.
            severInsideFormation(formation, attacker, true); return false;
        }
        return true;
    }

    /**
     * Hook for damage the user deals. Style multipliers apply to every hit that is not on an ally
     * and not water-style damage. Endless Current further scales only plain sword swings by a
     * player who has it enabled. The method always returns true; only the amount inside damage
     * changes.
     */
    public static boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user,
                                         LivingEntity target, DamageSource source, Changeable<Float> damage) {
        if (MisariaAllyHelper.isProtected(user, target) || isWaterAbilityDamage(source)) return true;
        applyStyleDamage(instance, user, source, damage);
        if (!(user instanceof ServerPlayer player) || !WaterStyleData.endlessCurrentEnabled(player)
                || !isOrdinarySwordAttack(player, source)) return true;
        CurrentState current = CURRENTS.computeIfAbsent(player.getUUID(), ignored -> new CurrentState());
        long now = player.level().getGameTime();
        // If the same target reaches this point twice in one game tick, the second call returns
        // early, so one swing is never scaled or echoed twice.
        if (current.lastSwordTick == now && target.getUUID().equals(current.lastSwordTarget)) return true;
        current.lastSwordTick = now;
        current.lastSwordTarget = target.getUUID();
        // Stacks are set directly to the cap rather than increased; tickCurrent also holds them at
        // the cap every tick.
        current.stacks = currentCap(instance);
        current.lastCombat = now;
        recordCurrentTrial(instance, player, current, CURRENT_SWORD);
        // The per-stack bonus depends on ultimate versus base skill, and masteredDamage then
        // scales it when the Endless Current art is mastered.
        double perStack = isUltimate(instance)
                ? WaterStyleConfig.VALUES.water.currentUltimateDamagePerStack.get()
                : WaterStyleConfig.VALUES.water.currentDamagePerStack.get();
        perStack = masteredDamage(player, WaterStyleData.Art.ENDLESS_CURRENT, perStack);
        damage.set(WaterCombatMath.currentDamage(damage.get(), current.stacks, perStack));
        // At most one echo is queued per target per tick. It lands four ticks later through
        // tickDelayed, and its damage is derived from the amount already scaled by the current.
        if (current.lastEchoTick != now || !target.getUUID().equals(current.lastEchoTarget)) {
            current.lastEchoTick = now;
            current.lastEchoTarget = target.getUUID();
            delayed(player).add(new DelayedCut(target.getUUID(), now + 4,
                    WaterCombatMath.echoDamage(damage.get(), isUltimate(instance)), nonce()));
        }
        return true;
    }

    /**
     * Only a player who has the Endless Current art can change the setting. Disabling it removes
     * the stacks and speed modifiers at once.
     */
    public static void toggleCurrent(ManasSkillInstance instance, ServerPlayer player, boolean enabled) {
        if (!WaterStyleData.hasArt(player, WaterStyleData.Art.ENDLESS_CURRENT)) return;
        WaterStyleData.setEndlessCurrentEnabled(player, enabled);
        if (!enabled) clearCurrent(player);
    }

    /**
     * Reports an action by any entity to every running DomainField. A domain cuts the actor when
     * the actor is in the same level, is not its owner, is not protected by the owner, and stands
     * within the domain's sphere. The cut is still limited by the domain's per-target reaction
     * interval. Client-side calls are ignored.
     */
    public static void triggerDomainAction(LivingEntity actor, DomainTrigger trigger) {
        if (actor == null || actor.level().isClientSide) return;
        long now = actor.level().getGameTime();
        for (Action action : ACTIONS.values()) {
            if (action instanceof DomainField domain && actor != domain.owner
                    && actor.level() == domain.owner.level()
                    && !MisariaAllyHelper.isProtected(domain.owner, actor)
                    && actor.position().distanceToSqr(domain.anchor) <= domain.radius * domain.radius)
                severDomain(domain, actor, trigger, now);
        }
    }

    /**
     * Spawning a projectile counts as a PROJECTILE action by its living owner; projectiles without
     * a living owner trigger nothing.
     */
    public static void onProjectileSpawn(Projectile projectile) {
        if (projectile.getOwner() instanceof LivingEntity owner)
            triggerDomainAction(owner, DomainTrigger.PROJECTILE);
    }

    /**
     * The path travelled this tick is rebuilt as position minus velocity to position, so a fast
     * projectile that crosses a guard within one step is still caught. The first Flow, Stillwater
     * or Basin that takes the projectile returns at once, so each projectile is handled by at most
     * one action per tick. Each action's UUID set lets it react to a projectile only once.
     */
    public static void onProjectileTick(Projectile projectile) {
        if (projectile == null || projectile.level().isClientSide || !projectile.isAlive()) return;
        Vec3 from = projectile.position().subtract(projectile.getDeltaMovement());
        Vec3 to = projectile.position();
        for (Action action : ACTIONS.values()) {
            if (action.owner.level() != projectile.level()) continue;
            LivingEntity projectileOwner = projectile.getOwner() instanceof LivingEntity living ? living : null;
            // Projectiles whose owner is protected by the action's owner pass through untouched.
            if (projectileOwner != null && MisariaAllyHelper.isProtected(action.owner, projectileOwner)) continue;
            if (action instanceof Flow flow && flowGuardContainsSegment(flow, from, to)
                    && flow.projectiles.add(projectile.getUUID())) {
                deflect(projectile, flow.owner);
                WaterParticleVfx.counter(flow.owner.serverLevel(), projectile.position(),
                        projectile.getDeltaMovement(), flow.ultimate);
                if (projectileOwner != null) WaterDiscoveryRuntime.flowResponse(flow.owner, projectileOwner, 0.0F);
                // A deflection adds current stacks (3 for the ultimate, 2 otherwise) tagged as a
                // flow source, and grants one mastery point.
                addCurrentStacks(flow.owner, flow.ultimate ? 3 : 2, CURRENT_FLOW); flow.instance.addMasteryPoint(flow.owner); return;
            } else if (action instanceof Stillwater field && formationContainsSegment(from, to, field)
                    && field.projectiles.add(projectile.getUUID())) {
                // Deflected projectiles are counted toward the Stillwater trial.
                field.deflectedProjectiles++; deflect(projectile, field.owner);
                WaterParticleVfx.counter(field.owner.serverLevel(),
                        projectile.position(), projectile.getDeltaMovement(), false); return;
            } else if (action instanceof Basin basin && projectile.position().distanceToSqr(
                    basin.owner.position()) <= 16.0 && basin.projectileIds.add(projectile.getUUID())
                    && basin.projectiles < basin.projectileLimit) {
                // Basin catches projectiles within 4 blocks (16 squared) while under its
                // projectile limit, and bit 2 marks a projectile capture. The stored amount grows
                // by speed * 40 with a floor of 10, up to the cap. For example, a projectile
                // moving 0.5 blocks per tick adds max(10, 20) = 20. The UUID is recorded before
                // the limit test, so a projectile past the limit is remembered but not caught.
                basin.projectiles++; basin.captures++; basin.captureTypes |= 2;
                basin.stored = Math.min(basin.cap,
                        basin.stored + Math.max(10.0, projectile.getDeltaMovement().length() * 40.0));
                projectile.discard();
                // Filling the cap or reaching the limit releases the basin at once as COMPLETED.
                if (basin.stored >= basin.cap || basin.projectiles >= basin.projectileLimit)
                    releaseBasin(basin, AbilitySessionRegistry.CleanupReason.COMPLETED);
                return;
            }
        }
    }

    /**
     * Marks that the player took real damage while Stillwater runs. damaged zeroes
     * STILLWATER_FORMATION trial progress and is passed to stillwaterMastered at cleanup. Zero
     * amounts and water-style damage are ignored.
     */
    public static void onRealDamage(ServerPlayer player, DamageSource source, float amount) {
        if (amount <= 0.0F || isWaterAbilityDamage(source)) return;
        LivingEntity attacker = MisariaAllyHelper.resolveDamageOwner(source);
        if (attacker != null && !MisariaAllyHelper.isProtected(player, attacker)) {}
        Action action = ACTIONS.get(player.getUUID());
        if (action instanceof Stillwater stillwater) stillwater.damaged = true;
    }

    public static void recordDodge(ServerPlayer player, LivingEntity attacker) {
        // Intentionally does nothing.
    }

    /**
     * Tears down all per-player state. It cancels the timeline and ends the Action as INVALIDATED,
     * which makes cleanupAction skip the Stillwater trial and the Deprivation cooldown. It then
     * drops pending echoes and impacts and strips the current modifiers. Null owners are ignored.
     */
    public static void clear(LivingEntity owner) {
        if (owner == null) return;
        TICKS.cancel(owner.getUUID());
        ACTIONS.end(owner.getUUID(), AbilitySessionRegistry.CleanupReason.INVALIDATED);
        DELAYED.remove(owner.getUUID()); IMPACTS.remove(owner.getUUID());
        if (owner instanceof ServerPlayer player) clearCurrent(player);
    }

    /**
     * Returns {progress, secondary} for one art. Stillwater reports deflections plus cut targets
     * capped at 5 and cut targets capped at 2, or zeros once the player was damaged. Horizon
     * counts kills, capped at 5. Basin counts the distinct capture kinds among bits 1, 2 and 4;
     * for example captureTypes 0b101 gives 2. Session-based progress exists only while the
     * matching Action runs.
     */
    public static int[] trialProgress(ServerPlayer player, WaterStyleData.Art art) {
        Action action = ACTIONS.get(player.getUUID());
        return switch (art) {
            case STILLWATER_FORMATION -> action instanceof Stillwater trial && !trial.damaged
                    ? new int[]{Math.min(5, trial.deflectedProjectiles + trial.cutTargets.size()),
                    Math.min(2, trial.cutTargets.size())} : new int[]{0, 0};
            case RIVER_CUTTING_HORIZON -> action instanceof Horizon trial
                    ? new int[]{Math.min(5, trial.killedTargets.size()), 0} : new int[]{0, 0};
            case RIPTIDE_SEVERANCE -> new int[]{WaterStyleData.riptideAirborneUses(player), 0};
            case ENDLESS_CURRENT -> currentTrial(player);
            case HEAVENFALL_BASIN -> action instanceof Basin trial
                    ? new int[]{Integer.bitCount(trial.captureTypes & 7), 0} : new int[]{0, 0};
            case DEPRIVATION_SWORD_KINGDOM -> new int[]{0, 0};
        };
    }

    /**
     * A cooldown of zero, from the policy or the config, makes the guard indefinite: until becomes
     * Long.MAX_VALUE and hold drains aura each tick instead. A timed guard lasts the configured
     * window in ticks. The cooldown is not started here; cleanupAction starts it with
     * cooldownSeconds when the guard ends.
     */
    private static boolean startFlow(ManasSkillInstance instance, ServerPlayer player) {
        long now = player.level().getGameTime();
        long duration = WaterCombatMath.durationTicks(instance.isMastered(player)
                ? WaterStyleConfig.VALUES.water.flowWindowMastered.get()
                : WaterStyleConfig.VALUES.water.flowWindow.get());
        boolean ultimate = isUltimate(instance);
        int cooldown = ultimate ? WaterFlowCooldownPolicy.seconds(instance.isMastered(player))
                : (instance.isMastered(player) ? WaterStyleConfig.VALUES.water.flowCooldownMastered.get()
                : WaterStyleConfig.VALUES.water.flowCooldown.get());
        boolean indefinite = cooldown == 0;
        long until = indefinite ? Long.MAX_VALUE : now + duration;
        // The session is registered as HOLD only for an indefinite ultimate guard; every other
        // Flow counts as a PRESS.
        Flow flow = new Flow(metadata(instance, player, FLOW,
                ultimate && indefinite ? AbilitySessionRegistry.ActivationType.HOLD
                        : AbilitySessionRegistry.ActivationType.PRESS, now, until),
                instance, player, until, indefinite, cooldown);
        ACTIONS.start(flow);
        WaterParticleVfx.flowGuard(player.serverLevel(), player, ultimate, 0L);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 0.75F, 1.65F);
        return true;
    }

    /**
     * A timed guard ends as COMPLETED at its deadline; otherwise its effect is redrawn with its
     * age in ticks.
     */
    private static void tickFlow(Flow flow, long now) {
        if (!flow.indefinite && now >= flow.until)
            ACTIONS.end(flow.owner.getUUID(), AbilitySessionRegistry.CleanupReason.COMPLETED);
        else WaterParticleVfx.flowGuard(flow.owner.serverLevel(), flow.owner,
                flow.ultimate, now - flow.metadata().startedAt());
    }

    /**
     * Counters one incoming hit. reactedSources is emptied whenever a new tick starts, so a source
     * key seen again in the same tick is countered only once.
     */
    private static void counter(Flow flow, DamageSource incoming, float amount, LivingEntity attacker) {
        long now = flow.owner.level().getGameTime();
        if (flow.reactionTick != now) { flow.reactedSources.clear(); flow.reactionTick = now; }
        if (!flow.reactedSources.add(sourceNonce(incoming))) return;
        boolean ultimate = flow.ultimate;
        // The ultimate takes the perfect-flow multiplier and reuses it as the weapon factor; the
        // base skill uses separate raw and weapon factors. Each has a mastered variant.
        float raw = ultimate
                ? flow.instance.isMastered(flow.owner)
                ? (float) (double) WaterStyleConfig.VALUES.water.perfectFlowMasteredMultiplier.get()
                : (float) (double) WaterStyleConfig.VALUES.water.perfectFlowMultiplier.get()
                : flow.instance.isMastered(flow.owner)
                ? (float) (double) WaterStyleConfig.VALUES.water.flowRawMultiplierMastered.get()
                : (float) (double) WaterStyleConfig.VALUES.water.flowRawMultiplier.get();
        float weapon = ultimate ? raw : flow.instance.isMastered(flow.owner)
                ? (float) (double) WaterStyleConfig.VALUES.water.flowWeaponMultiplierMastered.get()
                : (float) (double) WaterStyleConfig.VALUES.water.flowWeaponMultiplier.get();
        // The attack damage used is the one captured when the Flow started, not the current
        // attribute value.
        float returned = WaterCombatMath.counterDamage(amount, raw, flow.attackDamage, weapon);
        hurtWater(flow.instance, flow.owner, attacker, FLOW, returned);
        // A projectile behind the hit is also redirected along the owner's look.
        if (incoming.getDirectEntity() instanceof Projectile projectile) deflect(projectile, flow.owner);
        WaterParticleVfx.counter(flow.owner.serverLevel(), attacker.getBoundingBox().getCenter(),
                attacker.position().subtract(flow.owner.position()), ultimate);
        WaterDiscoveryRuntime.flowResponse(flow.owner, attacker, amount);
        addCurrentStacks(flow.owner, ultimate ? 3 : 2, CURRENT_FLOW);
        flow.instance.addMasteryPoint(flow.owner);
    }

    /**
     * The formation is anchored at the player's current position. It lasts at most
     * stillwaterMaximumSeconds (for example 8 s gives 160 ticks), while hold pays aura for it each
     * tick. The radius is the ultimate or base value, scaled by the mastery range multiplier.
     */
    private static boolean startStillwater(ManasSkillInstance instance, ServerPlayer player) {
        boolean ultimate = isUltimate(instance);
        double radius = ultimate ? WaterStyleConfig.VALUES.water.stillwaterUltimateRadius.get()
                : WaterStyleConfig.VALUES.water.stillwaterRadius.get();
        radius = masteredRange(player, WaterStyleData.Art.STILLWATER_FORMATION, radius);
        long now = player.level().getGameTime();
        long maximum = now + WaterStyleConfig.VALUES.water.stillwaterMaximumSeconds.get() * 20L;
        Stillwater field = new Stillwater(metadata(instance, player, STILLWATER,
                AbilitySessionRegistry.ActivationType.HOLD, now, maximum),
                instance, player, player.position(), radius);
        ACTIONS.start(field); showStillwater(field);
        player.level().playSound(null, player.blockPosition(), SoundEvents.CONDUIT_AMBIENT,
                SoundSource.PLAYERS, 0.65F, 1.75F);
        return true;
    }

    /**
     * Each tick pins the owner to the anchor with zero velocity; hurtMarked makes the server send
     * that motion to the client. A box as wide as the radius and 3 blocks up and down is scanned,
     * then narrowed to a horizontal circle.
     */
    private static void tickStillwater(Stillwater field, long now) {
        if (now >= field.metadata().endsAt()) {
            ACTIONS.end(field.owner.getUUID(), AbilitySessionRegistry.CleanupReason.COMPLETED); return;
        }
        field.owner.teleportTo(field.anchor.x, field.anchor.y, field.anchor.z);
        field.owner.setDeltaMovement(Vec3.ZERO); field.owner.hurtMarked = true;
        AABB bounds = new AABB(field.anchor, field.anchor).inflate(field.radius, 3.0, field.radius);
        Set<UUID> present = new HashSet<>();
        for (LivingEntity target : field.owner.level().getEntitiesOfClass(LivingEntity.class, bounds,
                candidate -> candidate != field.owner
                        && !MisariaAllyHelper.isProtected(field.owner, candidate))) {
            if (horizontalDistanceSqr(target.position(), field.anchor) > field.radius * field.radius) continue;
            present.add(target.getUUID());
            // put returns null the first time a target is seen, so a new target counts as entered
            // but not as moved.
            Vec3 previous = field.lastPositions.put(target.getUUID(), target.position());
            boolean entered = !field.inside.contains(target.getUUID());
            // Moving at least about 0.158 blocks (0.025 squared) since the last tick counts as
            // movement.
            boolean moved = previous != null
                    && previous.distanceToSqr(target.position()) >= 0.025;
            int interval = field.ultimate ? 3 : WaterStyleConfig.VALUES.water.stillwaterReactionTicks.get();
            // ready is only evaluated for targets that entered or moved, so the reaction time is
            // recorded only when a cut actually happens. The interval is 3 ticks for the ultimate
            // and configured otherwise.
            if (!entered && !moved || !ready(field.lastReaction, target.getUUID(), now, interval)) continue;
            severInsideFormation(field, target, entered);
        }
        // inside and lastPositions keep only this tick's targets, so a target that leaves and
        // comes back counts as entering again.
        field.inside.clear(); field.inside.addAll(present); field.lastPositions.keySet().retainAll(present);
        // The formation effect is redrawn every fourth tick of its age.
        if ((now - field.metadata().startedAt()) % 4L == 0L) showStillwater(field);
    }

    /**
     * A target that just entered takes full damage; one that only moved takes 65%. Only hits that
     * land add the target to cutTargets, which feeds trial progress.
     */
    private static void severInsideFormation(Stillwater field, LivingEntity target, boolean entered) {
        float damage = physicalDamage(field,
                field.ultimate ? WaterStyleConfig.VALUES.water.stillwaterUltimateDamage.get()
                        : WaterStyleConfig.VALUES.water.stillwaterDamage.get(),
                field.ultimate ? WaterStyleConfig.VALUES.water.stillwaterUltimateWeaponMultiplier.get()
                        : WaterStyleConfig.VALUES.water.stillwaterWeaponMultiplier.get());
        if (!entered) damage *= 0.65F;
        boolean landed = hurtWater(field.instance, field.owner, target, STILLWATER, damage);
        if (landed) field.cutTargets.add(target.getUUID());
        WaterParticleVfx.counter(field.owner.serverLevel(), target.getBoundingBox().getCenter(),
                target.position().subtract(field.anchor), field.ultimate);
    }

    /**
     * The wave starts a quarter block below eye level and travels range blocks along the look
     * direction. Travel time is range divided by 4.5 (ultimate) or 3.6, rounded up, with a minimum
     * of 6 ticks. For example, range 24 at base speed gives ceil(6.67) = 7 ticks. The session
     * covers 4 wind-up ticks plus travel, and the cooldown starts immediately.
     */
    private static boolean startHorizon(ManasSkillInstance instance, ServerPlayer player) {
        boolean ultimate = isUltimate(instance);
        double range = masteredRange(player, WaterStyleData.Art.RIVER_CUTTING_HORIZON,
                ultimate ? WaterStyleConfig.VALUES.water.horizonUltimateRange.get()
                        : WaterStyleConfig.VALUES.water.horizonRange.get());
        Vec3 start = player.getEyePosition().add(0.0, -0.25, 0.0);
        // Looking with no usable direction falls back to +Z.
        Vec3 direction = normalized(player.getLookAngle(), new Vec3(0, 0, 1));
        Vec3 end = start.add(direction.scale(range));
        long now = player.level().getGameTime();
        int travelTicks = Math.max(6, (int) Math.ceil(range / (ultimate ? 4.5 : 3.6)));
        Horizon wave = new Horizon(metadata(instance, player, HORIZON,
                AbilitySessionRegistry.ActivationType.PRESS, now, now + 4L + travelTicks),
                instance, player, start, end, ultimate ? 4.5 : 3.25, travelTicks);
        ACTIONS.start(wave);
        WaterCooldowns.begin(instance, HORIZON, masteredCooldown(player,
                WaterStyleData.Art.RIVER_CUTTING_HORIZON,
                ultimate ? WaterStyleConfig.VALUES.water.horizonUltimateCooldown.get()
                        : WaterStyleConfig.VALUES.water.horizonCooldown.get()));
        return true;
    }

    /**
     * Nothing happens during the first 4 ticks of wind-up. On the first tick after, the release
     * effect, swing and sound play once. Each tick covers the slice between progress at age minus
     * one and progress at age, so every part of the path is swept once.
     */
    private static void tickHorizon(Horizon wave, long now) {
        int age = (int) (now - wave.metadata().startedAt());
        if (age < 4) return;
        if (!wave.released) {
            wave.released = true;
            WaterParticleVfx.horizonRelease(wave.owner.serverLevel(), wave.start,
                    wave.end.subtract(wave.start), wave.halfWidth, wave.ultimate);
            wave.owner.swing(InteractionHand.MAIN_HAND, true);
            wave.owner.level().playSound(null, wave.owner.blockPosition(),
                    SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0F,
                    wave.ultimate ? 0.85F : 1.1F);
        }
        double previousProgress = WaterTechniqueTimeline.horizonProgress(age - 1L, wave.travelTicks);
        double progress = WaterTechniqueTimeline.horizonProgress(age, wave.travelTicks);
        Vec3 from = wave.start.lerp(wave.end, previousProgress);
        Vec3 to = wave.start.lerp(wave.end, progress);
        WaterParticleVfx.horizonWake(wave.owner.serverLevel(), from, to,
                wave.end.subtract(wave.start), wave.halfWidth, wave.ultimate);
        cutHorizonBlocks(wave, from, to);
        AABB swept = new AABB(from, to).inflate(wave.halfWidth, 2.0, wave.halfWidth);
        for (LivingEntity target : wave.owner.level().getEntitiesOfClass(
                LivingEntity.class, swept,
                candidate -> !MisariaAllyHelper.isProtected(wave.owner, candidate))) {
            // A target is hit when its center lies within halfWidth plus half its own width of the
            // slice. The hit set allows one hit per target per wave.
            if (distanceToSegmentSqr(target.getBoundingBox().getCenter(), from, to) >
                    Math.pow(wave.halfWidth + target.getBbWidth() * 0.5, 2)) continue;
            if (!wave.hit.add(target.getUUID())) continue;
            float base = physicalDamage(wave,
                    wave.ultimate ? WaterStyleConfig.VALUES.water.horizonUltimateDamage.get()
                            : WaterStyleConfig.VALUES.water.horizonDamage.get(),
                    wave.ultimate ? WaterStyleConfig.VALUES.water.horizonUltimateWeaponMultiplier.get()
                            : WaterStyleConfig.VALUES.water.horizonWeaponMultiplier.get());
            double distance = wave.start.distanceTo(target.position());
            // The fraction passed in is the target's distance from the start over the full path
            // length; WaterCombatMath turns it into the damage falloff.
            float dealt = WaterCombatMath.horizonEdgeDamage(base,
                    distance / wave.start.distanceTo(wave.end));
            boolean landed = hurtWater(wave.instance, wave.owner, target, HORIZON, dealt);
            if (landed && !target.isAlive()) wave.killedTargets.add(target.getUUID());
            // The ultimate queues one echo per target, four ticks later, at 32% of the damage
            // dealt.
            if (wave.ultimate && wave.echoed.add(target.getUUID()))
                delayed(wave.owner).add(new DelayedCut(target.getUUID(), now + 4L, dealt * 0.32F, nonce()));
        }
        // The wave ends as COMPLETED once progress reaches 1, which is what lets cleanupAction
        // check the kill trial.
        if (progress >= 1.0)
            ACTIONS.end(wave.owner.getUUID(), AbilitySessionRegistry.CleanupReason.COMPLETED);
    }

    /**
     * Picks the entity under the crosshair within reach. It returns false, with no session and no
     * cooldown, when there is no target, the target is the player or an ally, or the target's box
     * is farther than reach from the eyes. Three cuts (four for the ultimate) are scheduled, and
     * the session window is cuts * 4 + 3 ticks; for example 3 cuts give 15.
     */
    private static boolean startRiptide(ManasSkillInstance instance, ServerPlayer player) {
        boolean ultimate = isUltimate(instance);
        boolean mastered = WaterStyleData.isMastered(player, WaterStyleData.Art.RIPTIDE_SEVERANCE);
        double range = WaterCombatMath.riptideReach(
                player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), ultimate, mastered);
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, range, false);
        if (target == null || target == player || MisariaAllyHelper.isProtected(player, target)
                || target.getBoundingBox().distanceToSqr(player.getEyePosition()) > range * range) return false;
        long now = player.level().getGameTime();
        int cuts = ultimate ? 4 : 3;
        Riptide sequence = new Riptide(metadata(instance, player, RIPTIDE,
                AbilitySessionRegistry.ActivationType.PRESS, now, now + cuts * 4L + 3L),
                instance, player, target.getUUID(), cuts);
        WaterParticleVfx.riptideMark(player.serverLevel(), target, ultimate, 0L);
        ACTIONS.start(sequence);
        player.level().playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(),
                SoundSource.PLAYERS, 0.9F, 1.25F);
        return true;
    }

    /**
     * riptideCutAt returns a non-negative value when a cut is due at this age. The post-increment
     * hands the current index to the cut before counting it. The sequence ends once all cuts ran
     * and age reaches totalCuts * 4 + 2, one tick before the metadata deadline.
     */
    private static void tickRiptide(Riptide sequence, long now) {
        int age = (int) (now - sequence.metadata().startedAt());
        if (sequence.owner.serverLevel().getEntity(sequence.target) instanceof LivingEntity target
                && target.isAlive()) WaterParticleVfx.riptideMark(sequence.owner.serverLevel(),
                target, sequence.ultimate, age);
        if (WaterTechniqueTimeline.riptideCutAt(age, sequence.executedCuts,
                sequence.totalCuts) >= 0) executeRiptideCut(sequence, sequence.executedCuts++);
        if (sequence.executedCuts >= sequence.totalCuts && age >= sequence.totalCuts * 4 + 2)
            ACTIONS.end(sequence.owner.getUUID(), AbilitySessionRegistry.CleanupReason.COMPLETED);
    }

    /**
     * Total art damage is split across the cuts by damagePerCut. The first cut launches the owner
     * and nearby foes and throws the target up and forward; the last cut slams it down. Horizontal
     * velocity drops to a quarter and vertical velocity to zero before each push. A landed cut
     * with both parties off the ground sets airborneHit, and a kill sets killedTarget, which skips
     * the cooldown in cleanupAction.
     */
    private static void executeRiptideCut(Riptide sequence, int cutIndex) {
        float total = physicalDamage(sequence,
                sequence.ultimate ? WaterStyleConfig.VALUES.water.riptideUltimateDamage.get()
                        : WaterStyleConfig.VALUES.water.riptideDamage.get(),
                sequence.ultimate ? WaterStyleConfig.VALUES.water.riptideUltimateWeaponMultiplier.get()
                        : WaterStyleConfig.VALUES.water.riptideWeaponMultiplier.get());
        float each = WaterCombatMath.damagePerCut(total, sequence.totalCuts);
        if (sequence.owner.serverLevel().getEntity(sequence.target) instanceof LivingEntity target
                && target.isAlive() && !MisariaAllyHelper.isProtected(sequence.owner, target)) {
            WaterParticleVfx.riptideCut(sequence.owner.serverLevel(), target,
                    cutIndex, sequence.totalCuts, sequence.ultimate);
            boolean landed = hurtWater(sequence.instance, sequence.owner, target, RIPTIDE, each);
            if (landed && !sequence.owner.onGround() && !target.onGround()) sequence.airborneHit = true;
            if (cutIndex == 0) {
                launchRiptideGroup(sequence, target);
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.25, 0.0, 0.25)
                        .add(forwardToward(sequence.owner, target).scale(0.62))
                        .add(0.0, 1.12, 0.0));
            }
            else if (cutIndex == sequence.totalCuts - 1)
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.25, 0.0, 0.25)
                        .add(0.0, -1.15, 0.0));
            target.hurtMarked = true;
            if (landed && !target.isAlive()) sequence.killedTarget = true;
        }
        // The swing and sound play even when the target is gone or now protected.
        sequence.owner.swing(InteractionHand.MAIN_HAND, true);
        // Pitch rises by 0.13 per cut: 1.05, 1.18 and 1.31 for a three-cut sequence.
        sequence.owner.level().playSound(null, sequence.owner.blockPosition(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.85F, 1.05F + cutIndex * 0.13F);
    }

    /**
     * The owner is launched only once per sequence, guarded by ownerLaunched. Non-ally entities
     * within 3 blocks of the target's feet are pushed outward from its center and upward. One
     * standing straight above the center has no horizontal offset and is pushed along the owner's
     * look instead.
     */
    private static void launchRiptideGroup(Riptide sequence, LivingEntity target) {
        if (!sequence.ownerLaunched) {
            Vec3 forward = horizontal(sequence.owner.getLookAngle()).scale(0.72);
            sequence.owner.setDeltaMovement(sequence.owner.getDeltaMovement().multiply(0.35, 0.15, 0.35)
                    .add(forward.x, 1.15, forward.z));
            sequence.owner.hurtMarked = true;
            sequence.ownerLaunched = true;
        }
        Vec3 center = target.getBoundingBox().getCenter();
        for (Entity nearby : sequence.owner.level().getEntitiesOfClass(Entity.class,
                target.getBoundingBox().inflate(3.0), candidate -> candidate != sequence.owner
                        && candidate != target && candidate.isAlive()
                        && (!(candidate instanceof LivingEntity living)
                        || !MisariaAllyHelper.isProtected(sequence.owner, living)))) {
            if (nearby.position().distanceToSqr(target.position()) > 9.0) continue;
            Vec3 outward = horizontal(nearby.getBoundingBox().getCenter().subtract(center));
            if (outward.lengthSqr() < 1.0E-6) outward = horizontal(sequence.owner.getLookAngle());
            nearby.setDeltaMovement(nearby.getDeltaMovement().multiply(0.35, 0.15, 0.35)
                    .add(outward.scale(0.58)).add(0.0, 0.92, 0.0));
            nearby.hurtMarked = true;
        }
    }

    /**
     * While disabled, the state and modifiers are cleared every tick. While enabled, stacks are
     * pinned to the cap, and both modifiers are reconciled to stacks times the per-stack value as
     * ADD_MULTIPLIED_BASE. For example, 5 stacks at 0.02 give +10% base movement speed.
     */
    private static void tickCurrent(ManasSkillInstance instance, ServerPlayer player, long now) {
        if (!WaterStyleData.endlessCurrentEnabled(player)) { clearCurrent(player); return; }
        CurrentState current = CURRENTS.computeIfAbsent(player.getUUID(), ignored -> new CurrentState());
        int cap = currentCap(instance); current.stacks = cap;
        double movement = current.stacks * WaterStyleConfig.VALUES.water.currentMovementPerStack.get();
        double attackSpeed = current.stacks * WaterStyleConfig.VALUES.water.currentAttackSpeedPerStack.get();
        OwnedAttributeModifiers.reconcile(player, Attributes.MOVEMENT_SPEED, MOVE_MODIFIER,
                current.stacks > 0, movement, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        OwnedAttributeModifiers.reconcile(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_MODIFIER,
                current.stacks > 0, attackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        if (current.stacks > 0) WaterParticleVfx.currentWake(player.serverLevel(), player, current.stacks, now);
    }

    /**
     * Opens a capture window of seconds * 20 ticks. The cap depends on ultimate status and, for
     * the ultimate, on mastery; the projectile limit depends on ultimate status. The cooldown
     * starts only when the basin releases.
     */
    private static boolean startBasin(ManasSkillInstance instance, ServerPlayer player) {
        boolean ultimate = isUltimate(instance);
        long now = player.level().getGameTime();
        int seconds = ultimate ? WaterStyleConfig.VALUES.water.basinUltimateWindowSeconds.get()
                : WaterStyleConfig.VALUES.water.basinWindowSeconds.get();
        double cap = ultimate ? instance.isMastered(player)
                ? WaterStyleConfig.VALUES.water.basinUltimateMasteredCap.get()
                : WaterStyleConfig.VALUES.water.basinUltimateCap.get()
                : WaterStyleConfig.VALUES.water.basinCap.get();
        int projectileLimit = ultimate ? WaterStyleConfig.VALUES.water.basinUltimateProjectiles.get()
                : WaterStyleConfig.VALUES.water.basinProjectiles.get();
        Basin basin = new Basin(metadata(instance, player, HEAVENFALL,
                AbilitySessionRegistry.ActivationType.CONTEXTUAL_REACTIVATION,
                now, now + seconds * 20L), instance, player, cap, projectileLimit);
        ACTIONS.start(basin); showBasin(basin);
        player.level().playSound(null, player.blockPosition(), SoundEvents.CONDUIT_ACTIVATE,
                SoundSource.PLAYERS, 0.8F, 0.72F);
        return true;
    }

    /**
     * Redraws the fill level every tick and releases the basin as COMPLETED when its window ends.
     */
    private static void tickBasin(Basin basin, long now) {
        showBasin(basin);
        if (now >= basin.metadata().endsAt())
            releaseBasin(basin, AbilitySessionRegistry.CleanupReason.COMPLETED);
    }

    /**
     * Absorbs a hit that reflectable allows. The amount is added to stored up to the cap, and the
     * capture kind from counterType (1 physical, 2 projectile, 4 magic) is ORed in. A projectile
     * is counted and discarded. Here a projectileLimit of 0 skips the limit test, while
     * onProjectileTick catches nothing at 0.
     */
    private static boolean captureBasin(Basin basin, DamageSource incoming, float amount) {
        if (!reflectable(basin.instance, basin.owner, incoming)) return false;
        basin.stored = Math.min(basin.cap, basin.stored + Math.max(0.0F, amount)); basin.captures++;
        int type = counterType(incoming); basin.captureTypes |= type;
        if (incoming.getDirectEntity() instanceof Projectile projectile) {
            basin.projectiles++; basin.projectileIds.add(projectile.getUUID()); projectile.discard();
        }
        if (basin.stored >= basin.cap || basin.projectileLimit > 0
                && basin.projectiles >= basin.projectileLimit)
            releaseBasin(basin, AbilitySessionRegistry.CleanupReason.COMPLETED);
        return true;
    }

    /**
     * Only the basin still registered for the owner proceeds, so a second release call does
     * nothing. The basin is removed with take, and this method then stops its effects and starts
     * its cooldown itself. The cooldownApplied flag keeps a later cleanupAction on the same basin
     * from starting the cooldown again.
     */
    private static void releaseBasin(Basin basin, AbilitySessionRegistry.CleanupReason reason) {
        if (ACTIONS.get(basin.owner.getUUID()) != basin) return;
        ACTIONS.take(basin.owner.getUUID());
        // The impact point is where the owner's look ray hits a block within 24 blocks, or the end
        // of that ray.
        Vec3 impact = basin.owner.pick(24.0, 0.0F, false).getLocation();
        double radius = masteredRange(basin.owner, WaterStyleData.Art.HEAVENFALL_BASIN,
                basin.ultimate ? 7.0 : 4.5);
        double minimum = basin.ultimate ? WaterStyleConfig.VALUES.water.basinUltimateMinimumDamage.get()
                : WaterStyleConfig.VALUES.water.basinMinimumDamage.get();
        // Stored is scaled by 1.35 (ultimate) or 1.15 and never drops below the configured
        // minimum. For example, 40 stored at base gives 46 unless the minimum is higher.
        double stored = Math.max(minimum, basin.stored * (basin.ultimate ? 1.35 : 1.15));
        float base = physicalDamage(basin, stored, basin.ultimate ? 2.75 : 2.5);
        // The strike is queued for the tick chosen by heavenfallImpactAt and resolved by
        // tickImpacts, not here.
        impacts(basin.owner).add(new HeavenfallImpact(basin.instance, impact, radius,
                base, basin.captureTypes,
                WaterTechniqueTimeline.heavenfallImpactAt(basin.owner.level().getGameTime())));
        stop(basin);
        WaterParticleVfx.heavenfallDescent(basin.owner.serverLevel(), impact, radius, 12,
                basin.ultimate); WaterParticleVfx.heavenfallMarker(basin.owner, impact, radius, 12);
        basin.owner.level().playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 0.55F, 1.75F);
        applyBasinCooldown(basin);
    }

    /**
     * Only the ultimate skill with Deprivation unlocked can start the domain; otherwise false is
     * returned and nothing starts. The sphere is anchored at the player's position with the
     * configured radius, and its duration depends on mastery.
     */
    private static boolean startDomain(ManasSkillInstance instance, ServerPlayer player) {
        if (!isUltimate(instance) || !WaterStyleData.deprivationUnlocked(player)) return false;
        boolean mastered = instance.isMastered(player);
        int seconds = mastered ? WaterStyleConfig.VALUES.water.deprivationMasteredSeconds.get()
                : WaterStyleConfig.VALUES.water.deprivationSeconds.get();
        double radius = WaterStyleConfig.VALUES.water.deprivationRadius.get();
        long now = player.level().getGameTime();
        DomainField domain = new DomainField(metadata(instance, player, DEPRIVATION,
                AbilitySessionRegistry.ActivationType.TIMED_FIELD, now, now + seconds * 20L),
                instance, player, player.position(), radius, mastered);
        ACTIONS.start(domain); syncDomainOverlay(domain, true, 40);
        player.level().playSound(null, player.blockPosition(), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 0.5F, 1.7F);
        return true;
    }

    /**
     * A target inside the sphere is cut for moving more than 0.08 blocks (0.0064 squared) since
     * the last tick. It is also cut for losing more than 0.001 magicule or aura since the last
     * tick. Newly seen targets have no previous values, so entering alone triggers nothing here.
     * Both checks can fire in one tick, but the shared reaction timer lets only the first one cut.
     */
    private static void tickDomain(DomainField domain, long now) {
        if (now >= domain.metadata().endsAt()) {
            ACTIONS.end(domain.owner.getUUID(), AbilitySessionRegistry.CleanupReason.COMPLETED); return;
        }
        AABB bounds = new AABB(domain.anchor, domain.anchor).inflate(domain.radius);
        Set<UUID> present = new HashSet<>();
        for (LivingEntity target : domain.owner.level().getEntitiesOfClass(LivingEntity.class, bounds,
                candidate -> candidate != domain.owner
                        && !MisariaAllyHelper.isProtected(domain.owner, candidate))) {
            if (target.position().distanceToSqr(domain.anchor) > domain.radius * domain.radius) continue;
            present.add(target.getUUID());
            Vec3 previous = domain.lastPositions.put(target.getUUID(), target.position());
            IExistence energy = TensuraStorages.getExistenceFrom(target);
            double[] previousEnergy = domain.lastEnergy.put(
                    target.getUUID(), new double[]{energy.getMagicule(), energy.getAura()});
            if (previous != null && previous.distanceToSqr(target.position()) > 0.0064)
                severDomain(domain, target, DomainTrigger.MOVEMENT, now);
            if (previousEnergy != null && (energy.getMagicule() + 0.001 < previousEnergy[0]
                    || energy.getAura() + 0.001 < previousEnergy[1]))
                severDomain(domain, target, DomainTrigger.ENERGY, now);
        }
        // The tracking maps keep only targets present this tick, so a target that leaves and
        // returns starts fresh.
        domain.inside.clear(); domain.inside.addAll(present);
        domain.lastPositions.keySet().retainAll(present); domain.lastEnergy.keySet().retainAll(present);
        syncDomainOverlay(domain, true, 40);
    }

    /**
     * Rate-limited per target to once every 2 ticks when mastered and every 4 otherwise. The
     * INTERNAL_ART_DAMAGE mode makes source() add a resistance bypass. The trigger's ordinal is
     * sent to the cut effect.
     */
    private static void severDomain(DomainField domain, LivingEntity target, DomainTrigger trigger, long now) {
        if (!ready(domain.lastReaction, target.getUUID(), now, domain.mastered ? 2 : 4)) return;
        float damage = physicalDamage(domain,
                domain.mastered ? WaterStyleConfig.VALUES.water.deprivationMasteredDamage.get()
                        : WaterStyleConfig.VALUES.water.deprivationDamage.get(),
                domain.mastered ? WaterStyleConfig.VALUES.water.deprivationMasteredWeaponMultiplier.get()
                        : WaterStyleConfig.VALUES.water.deprivationWeaponMultiplier.get());
        hurtWater(domain.instance, domain.owner, target, INTERNAL_ART_DAMAGE, damage);
        Vec3 center = target.getBoundingBox().getCenter();
        WaterParticleVfx.deprivationCut(domain.owner.serverLevel(), target,
                domain.metadata().nonce(), trigger.ordinal());
    }

    /**
     * Fires every due echo cut. A due cut is removed whether or not its target was found alive and
     * hostile; cuts not yet due stay. Once the list is empty it is removed from the channel, and
     * delayed() creates a fresh one next time.
     */
    private static void tickDelayed(ManasSkillInstance instance, ServerPlayer owner, long now) {
        List<DelayedCut> cuts = DELAYED.get(owner.getUUID());
        if (cuts == null) return;
        Iterator<DelayedCut> iterator = cuts.iterator();
        while (iterator.hasNext()) {
            DelayedCut cut = iterator.next();
            if (cut.at > now) continue;
            Entity found = owner.serverLevel().getEntity(cut.target);
            if (found instanceof LivingEntity target && target.isAlive()
                    && !MisariaAllyHelper.isProtected(owner, target)) {
                hurtWater(instance, owner, target, INTERNAL_ART_DAMAGE, cut.damage);
                Vec3 center = target.getBoundingBox().getCenter();
                WaterParticleVfx.echoCut(owner.serverLevel(), target, cut.nonce);
            }
            iterator.remove();
        }
        if (cuts.isEmpty()) DELAYED.remove(owner.getUUID());
    }

    /**
     * Impacts not yet due redraw their descent and marker with the ticks remaining. A due impact
     * damages every non-ally whose box center is within the radius. The scale falls from 100% at
     * the center: max(0.35, 1 - d / r * 0.65), so d = r / 2 gives 0.675 and d = r gives 0.35. The
     * number of landed hits and the capture kinds decide the Heavenfall trial.
     */
    private static void tickImpacts(ServerPlayer owner, long now) {
        List<HeavenfallImpact> pending = IMPACTS.get(owner.getUUID());
        if (pending == null) return;
        Iterator<HeavenfallImpact> iterator = pending.iterator();
        while (iterator.hasNext()) {
            HeavenfallImpact impact = iterator.next();
            if (impact.at > now) {
                WaterParticleVfx.heavenfallDescent(owner.serverLevel(), impact.center,
                        impact.radius, impact.at - now, isUltimate(impact.instance));
                WaterParticleVfx.heavenfallMarker(owner, impact.center,
                        impact.radius, impact.at - now); continue;
            }
            int hit = 0;
            for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(impact.center, impact.center).inflate(impact.radius),
                    candidate -> !MisariaAllyHelper.isProtected(owner, candidate))) {
                double distance = target.getBoundingBox().getCenter().distanceTo(impact.center);
                if (distance > impact.radius) continue;
                boolean landed = hurtWater(impact.instance, owner, target,
                        HEAVENFALL,
                        impact.damage * (float) Math.max(0.35, 1.0 - distance / impact.radius * 0.65));
                if (landed) hit++;
            }
            owner.level().playSound(null, impact.center.x, impact.center.y, impact.center.z,
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.65F, 1.6F);
            WaterParticleVfx.heavenfallImpact(owner.serverLevel(), impact.center,
                    impact.radius, isUltimate(impact.instance));
            if (WaterTrialRules.heavenfallMastered(impact.captureTypes, hit))
                completeArtTrial(owner, WaterStyleData.Art.HEAVENFALL_BASIN);
            iterator.remove();
        }
        if (pending.isEmpty()) IMPACTS.remove(owner.getUUID());
    }

    /**
     * ACTIONS calls this with the reason whenever an Action ends. Flow always starts its cooldown,
     * which is zero for indefinite guards. Stillwater checks its trial unless INVALIDATED and
     * always starts its cooldown. Horizon checks its kill trial only on COMPLETED, because its
     * cooldown already began at launch. Riptide records airborne use on COMPLETED and starts its
     * cooldown only when no kill happened. Deprivation hides overlays and skips its cooldown when
     * INVALIDATED. Every action's effects are stopped by nonce.
     */
    private static void cleanupAction(Action action, AbilitySessionRegistry.CleanupReason reason) {
        if (action instanceof Flow flow)
            WaterCooldowns.begin(flow.instance, FLOW, flow.cooldownSeconds);
        else if (action instanceof Stillwater field) {
            if (reason != AbilitySessionRegistry.CleanupReason.INVALIDATED && WaterTrialRules.stillwaterMastered(field.deflectedProjectiles,
                    field.cutTargets.size(), field.damaged))
                completeArtTrial(field.owner, WaterStyleData.Art.STILLWATER_FORMATION);
            WaterCooldowns.begin(field.instance, STILLWATER, masteredCooldown(field.owner, WaterStyleData.Art.STILLWATER_FORMATION,
                    field.ultimate ? WaterStyleConfig.VALUES.water.stillwaterUltimateCooldown.get()
                            : WaterStyleConfig.VALUES.water.stillwaterCooldown.get()));
        } else if (action instanceof Horizon horizon) {
            if (reason == AbilitySessionRegistry.CleanupReason.COMPLETED
                    && WaterTrialRules.horizonMastered(horizon.killedTargets.size()))
                completeArtTrial(horizon.owner, WaterStyleData.Art.RIVER_CUTTING_HORIZON);
        } else if (action instanceof Riptide riptide) {
            if (reason == AbilitySessionRegistry.CleanupReason.COMPLETED && riptide.airborneHit && WaterStyleData.recordRiptideAirborneUse(riptide.owner))
                completeArtTrial(riptide.owner, WaterStyleData.Art.RIPTIDE_SEVERANCE);
            if (!riptide.killedTarget) WaterCooldowns.begin(riptide.instance, RIPTIDE,
                    masteredCooldown(riptide.owner, WaterStyleData.Art.RIPTIDE_SEVERANCE,
                            riptide.ultimate ? WaterStyleConfig.VALUES.water.riptideUltimateCooldown.get()
                                    : WaterStyleConfig.VALUES.water.riptideCooldown.get()));
        } else if (action instanceof Basin basin) {
            applyBasinCooldown(basin);
        } else if (action instanceof DomainField domain) {
            syncDomainOverlay(domain, false, 0);
            if (reason != AbilitySessionRegistry.CleanupReason.INVALIDATED)
                WaterCooldowns.begin(domain.instance, DEPRIVATION,
                        domain.mastered ? WaterStyleConfig.VALUES.water.deprivationMasteredCooldown.get()
                                : WaterStyleConfig.VALUES.water.deprivationCooldown.get());
        }
        stop(action);
    }

    /**
     * Tells clients near the owner to stop the effects tagged with this session's nonce.
     */
    private static void stop(Action action) {
        SwordCutNetwork.stop(action.owner.serverLevel(), action.owner.position(), action.metadata().nonce());
    }

    /**
     * Starts the basin cooldown at most once per basin, whichever path reaches it first.
     */
    private static void applyBasinCooldown(Basin basin) {
        if (basin.cooldownApplied) return;
        basin.cooldownApplied = true;
        WaterCooldowns.begin(basin.instance, HEAVENFALL, masteredCooldown(basin.owner, WaterStyleData.Art.HEAVENFALL_BASIN, basin.ultimate
                ? WaterStyleConfig.VALUES.water.basinUltimateCooldown.get()
                : WaterStyleConfig.VALUES.water.basinCooldown.get()));
    }

    /**
     * Players in the owner's level and inside the sphere see the overlay. A newly entering viewer
     * gets it immediately; others get a refresh every 20 game ticks, shorter than the 40-tick
     * duration callers pass. Players who leave, and every viewer when active is false, get one off
     * message. Viewers no longer on the server are then dropped.
     */
    private static void syncDomainOverlay(DomainField domain, boolean active, int duration) {
        boolean refresh = domain.owner.level().getGameTime() % 20L == 0L;
        for (ServerPlayer player : domain.owner.server.getPlayerList().getPlayers()) {
            if (active && player.level() == domain.owner.level() && player.position()
                    .distanceToSqr(domain.anchor) <= domain.radius * domain.radius) {
                boolean entered = domain.viewers.add(player.getUUID());
                if (entered || refresh) SwordCutNetwork.overlay(player,
                        domain.metadata().nonce(), true, duration);
            } else if (domain.viewers.remove(player.getUUID())) SwordCutNetwork.overlay(
                    player, domain.metadata().nonce(), false, 0);
        }
        domain.viewers.removeIf(id -> domain.owner.server.getPlayerList().getPlayer(id) == null);
    }

    /**
     * The effect receives the formation's age and its total duration, both in ticks, so it can
     * show how much time is left.
     */
    private static void showStillwater(Stillwater field) {
        WaterParticleVfx.stillwater(field.owner.serverLevel(), field.owner, field.anchor,
                field.radius, field.owner.level().getGameTime() - field.metadata().startedAt(),
                field.metadata().endsAt() - field.metadata().startedAt(), field.ultimate);
    }

    /**
     * Samples the slice twice per block of its length. Across the wave it uses whole-block offsets
     * from -ceil(halfWidth) to +ceil(halfWidth), skipping those beyond halfWidth + 0.25, with
     * three heights per column. For example, halfWidth 3.25 gives across = 4, but ±4 exceeds 3.5,
     * so offsets -3..3 are used. processedBlocks lets each position be replaced once per wave, and
     * each call replaces at most 96 new blocks (160 for the ultimate).
     */
    private static void cutHorizonBlocks(Horizon wave, Vec3 from, Vec3 to) {
        Vec3 segment = to.subtract(from);
        Vec3 forward = normalized(wave.end.subtract(wave.start), new Vec3(0, 0, 1));
        Vec3 right = lateral(forward);
        int along = Math.max(1, (int) Math.ceil(segment.length() * 2.0));
        int across = Math.max(1, (int) Math.ceil(wave.halfWidth));
        int budget = wave.ultimate ? 160 : 96;
        for (int i = 0; i <= along && budget > 0; i++) {
            Vec3 point = from.add(segment.scale(i / (double) along));
            for (int side = -across; side <= across && budget > 0; side++) {
                if (Math.abs(side) > wave.halfWidth + 0.25) continue;
                BlockPos center = BlockPos.containing(point.add(right.scale(side)));
                for (int y = -1; y <= 1 && budget > 0; y++) {
                    BlockPos pos = center.offset(0, y, 0).immutable();
                    if (wave.processedBlocks.add(pos)) {
                        budget--; ProgressiveTerrainOperations.replace(
                                wave.owner.serverLevel(), pos, null, wave.instance, wave.owner);
                    }
                }
            }
        }
    }

    /**
     * The fill ratio is stored over cap, and 0 when the cap is not positive so there is no
     * division by zero.
     */
    private static void showBasin(Basin basin) {
        WaterParticleVfx.basin(basin.owner.serverLevel(), basin.owner,
                basin.cap <= 0.0 ? 0.0 : basin.stored / basin.cap,
                basin.ultimate, basin.owner.level().getGameTime() - basin.metadata().startedAt());
    }

    /**
     * Damage from a Battlewill skill is scaled by the aura multiplier and returns early. Otherwise
     * only a direct physical hit by the user holding a fencer weapon gets the sword multiplier.
     * Projectile and indirect damage are left unchanged.
     */
    private static void applyStyleDamage(ManasSkillInstance instance, LivingEntity user,
                                         DamageSource source, Changeable<Float> damage) {
        if (source instanceof TensuraDamageSource tensura && tensura.tensura$getAbilityInstance() != null
                && tensura.tensura$getAbilityInstance().getSkill() instanceof Battlewill) {
            damage.set((float) (damage.get() * passiveAuraMultiplier(instance, user))); return;
        }
        if (source.getEntity() != user || source.getDirectEntity() != user
                || !TensuraDamageHelper.isPhysicalAttack(source) || !user.getMainHandItem().is(MisariaTags.FENCER_WEAPONS))
            return;
        damage.set((float) (damage.get() * passiveSwordMultiplier(instance, user)));
    }

    /**
     * Picks one of four configured multipliers from ultimate status and mastery of the instance.
     */
    private static double passiveSwordMultiplier(ManasSkillInstance instance, LivingEntity user) {
        boolean ultimate = isUltimate(instance), mastered = instance.isMastered(user);
        return ultimate ? mastered ? WaterStyleConfig.VALUES.water.waterGodSwordMultiplierMastered.get()
                : WaterStyleConfig.VALUES.water.waterGodSwordMultiplier.get()
                : mastered ? WaterStyleConfig.VALUES.water.waterSaintSwordMultiplierMastered.get()
                : WaterStyleConfig.VALUES.water.waterSaintSwordMultiplier.get();
    }

    /**
     * Same four-way choice as the sword multiplier, using the aura values.
     */
    private static double passiveAuraMultiplier(ManasSkillInstance instance, LivingEntity user) {
        boolean ultimate = isUltimate(instance), mastered = instance.isMastered(user);
        return ultimate ? mastered ? WaterStyleConfig.VALUES.water.waterGodAuraMultiplierMastered.get()
                : WaterStyleConfig.VALUES.water.waterGodAuraMultiplier.get()
                : mastered ? WaterStyleConfig.VALUES.water.waterSaintAuraMultiplierMastered.get()
                : WaterStyleConfig.VALUES.water.waterSaintAuraMultiplier.get();
    }

    /**
     * Adds stacks clamped to the cap, with negative amounts counted as zero. It does nothing
     * unless the player has a water skill and Endless Current enabled. It also stamps lastCombat
     * and records the source for the trial.
     */
    private static void addCurrentStacks(ServerPlayer player, int amount, int source) {
        ManasSkillInstance instance = waterInstance(player);
        if (instance == null || !WaterStyleData.endlessCurrentEnabled(player)) return;
        CurrentState current = CURRENTS.computeIfAbsent(player.getUUID(), ignored -> new CurrentState());
        current.stacks = Math.min(currentCap(instance), current.stacks + Math.max(0, amount));
        current.lastCombat = player.level().getGameTime();
        recordCurrentTrial(instance, player, current, source);
    }

    /**
     * Trials are tracked only while the art is learned and not yet mastered. A window lasts 300
     * ticks: a new one opens on the first source or when the last one is older than that, and
     * sources are ORed in. WaterTrialRules.currentMastered decides completion, and completing
     * closes the window.
     */
    private static void recordCurrentTrial(ManasSkillInstance instance, ServerPlayer player,
                                           CurrentState current, int source) {
        if (!WaterStyleData.hasArt(player, WaterStyleData.Art.ENDLESS_CURRENT)
                || WaterStyleData.isMastered(player, WaterStyleData.Art.ENDLESS_CURRENT)) return;
        long now = player.level().getGameTime();
        if (current.trialStarted <= 0L || now - current.trialStarted > 300L) {
            current.trialStarted = now; current.trialSources = 0;
        }
        current.trialSources |= source;
        if (WaterTrialRules.currentMastered(now, current.trialStarted, current.stacks,
                currentCap(instance), current.trialSources, WaterStyleData.endlessCurrentEnabled(player))) {
            completeArtTrial(player, WaterStyleData.Art.ENDLESS_CURRENT);
            current.trialStarted = 0L; current.trialSources = 0;
        }
    }

    /**
     * Returns the current stacks and the number of distinct sources seen, or zeros with no state
     * or outside the 300-tick window.
     */
    private static int[] currentTrial(ServerPlayer player) {
        CurrentState current = CURRENTS.get(player.getUUID());
        long now = player.level().getGameTime();
        return current == null || current.trialStarted <= 0L || now - current.trialStarted > 300L
                ? new int[]{0, 0} : new int[]{current.stacks, Integer.bitCount(current.trialSources)};
    }

    /**
     * Announces the art only when this completion masters it, and also announces any art it
     * unlocks.
     */
    private static void completeArtTrial(ServerPlayer player, WaterStyleData.Art art) {
        WaterStyleData.MasteryResult result = WaterStyleData.completeArtTrial(player, art);
        if (!result.mastered()) return;
        WaterSaintSkill.announceArt(player, art, true);
        if (result.unlocked() != null) WaterSaintSkill.announceArt(player, result.unlocked(), false);
    }

    /**
     * Creates the echo list on first use.
     */
    private static List<DelayedCut> delayed(ServerPlayer player) {
        return DELAYED.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>());
    }

    /**
     * Creates the impact list on first use.
     */
    private static List<HeavenfallImpact> impacts(ServerPlayer player) {
        return IMPACTS.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>());
    }

    /**
     * Removes the stacks and both speed modifiers together, so no modifier outlives its state.
     */
    private static void clearCurrent(ServerPlayer player) {
        CURRENTS.remove(player.getUUID());
        OwnedAttributeModifiers.remove(player, Attributes.MOVEMENT_SPEED, MOVE_MODIFIER);
        OwnedAttributeModifiers.remove(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_MODIFIER);
    }

    /**
     * Fails without changing anything when the player has no existence data or less aura than
     * asked. Equal aura succeeds and drains to zero, and a negative amount subtracts nothing.
     */
    private static boolean drainAura(ServerPlayer player, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null || existence.getAura() < amount) return false;
        existence.setAura(existence.getAura() - Math.max(0.0, amount)); existence.markDirty(); return true;
    }

    /**
     * Sends the projectile along the defender's look at 1.15 times its old speed, at least 1.25
     * blocks per tick; for example, speed 2.0 becomes 2.3. The defender becomes the owner, so
     * later hits are attributed to them.
     */
    private static void deflect(Projectile projectile, LivingEntity defender) {
        Vec3 outward = defender.getLookAngle();
        if (outward.lengthSqr() < 1.0E-6) outward = new Vec3(0, 0, 1);
        double speed = Math.max(1.25, projectile.getDeltaMovement().length() * 1.15);
        projectile.setOwner(defender);
        projectile.setDeltaMovement(outward.normalize().scale(speed));
        projectile.hurtMarked = true;
    }

    /**
     * Kill, void, self-inflicted and invulnerability-bypassing damage are never reflectable.
     * Otherwise the ultimate reflects anything, and the base skill reflects only physical,
     * projectile or magic damage.
     */
    private static boolean reflectable(ManasSkillInstance instance, LivingEntity user, DamageSource source) {
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || source.getEntity() == user
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return isUltimate(instance) || TensuraDamageHelper.isPhysicalAttack(source)
                || source.getDirectEntity() instanceof Projectile
                || isMagicDamage(source);
    }

    /**
     * Magic damage means a Tensura source whose ability instance belongs to a Magic skill.
     */
    private static boolean isMagicDamage(DamageSource source) {
        return source instanceof TensuraDamageSource tensura
                && tensura.tensura$getAbilityInstance() != null
                && tensura.tensura$getAbilityInstance().getSkill() instanceof Magic;
    }

    /**
     * The guard is a segment 0.15 to 1.15 blocks in front of the owner at 56% of its height,
     * turned by the look yaw and pitch. Magic with no direct entity always counts as inside.
     * Otherwise the contact point, the direct entity's center or the attacker's center, must lie
     * within width of the segment.
     */
    private static boolean flowGuardContains(Flow flow, DamageSource incoming, LivingEntity attacker) {
        Vec3 anchor = flow.owner.position();
        double height = flow.owner.getBbHeight() * 0.56;
        Vec3 localStart = new Vec3(0.0, height, 0.15);
        Vec3 localEnd = new Vec3(0.0, height, 1.15);
        Vec3 facing = flow.owner.getViewVector(1.0F);
        Vec3 start = anchor.add(AttachedEffectTransform.orient(
                localStart, facing, SwordCutNetwork.Attachment.YAW_PITCH));
        Vec3 end = anchor.add(AttachedEffectTransform.orient(
                localEnd, facing, SwordCutNetwork.Attachment.YAW_PITCH));
        Entity direct = incoming.getDirectEntity();
        if (direct == null && isMagicDamage(incoming)) return true;
        Vec3 contact = direct != null ? direct.getBoundingBox().getCenter()
                : attacker.getBoundingBox().getCenter();
        double width = flow.ultimate ? 2.2 : 1.65;
        if (distanceToSegmentSqr(contact, start, end) <= width * width) return true;
        // Physical attacks get a second test. Take the point of the attacker's box nearest a probe
        // 1.85 blocks (2.3 for the ultimate) ahead at floor level. That point must lie from 0.2
        // behind up to reach ahead, and within width sideways, so attackers whose center misses
        // the first test can still be caught.
        if (!TensuraDamageHelper.isPhysicalAttack(incoming)) return false;
        Vec3 horizontal = new Vec3(facing.x, 0.0, facing.z);
        if (horizontal.lengthSqr() < 1.0E-6) horizontal = new Vec3(0.0, 0.0, 1.0);
        horizontal = horizontal.normalize();
        AABB attackerBox = attacker.getBoundingBox();
        Vec3 probe = anchor.add(horizontal.scale(flow.ultimate ? 2.3 : 1.85));
        Vec3 nearest = new Vec3(Math.clamp(probe.x, attackerBox.minX, attackerBox.maxX),
                Math.clamp(probe.y, attackerBox.minY, attackerBox.maxY),
                Math.clamp(probe.z, attackerBox.minZ, attackerBox.maxZ));
        Vec3 relative = nearest.subtract(anchor);
        double forward = relative.dot(horizontal);
        double lateralSqr = relative.subtract(horizontal.scale(forward)).horizontalDistanceSqr();
        double reach = flow.ultimate ? 4.25 : 3.5;
        return forward >= -0.2 && forward <= reach && lateralSqr <= width * width;
    }

    /**
     * Projectile version of the guard test. The same segment is inflated into an axis-aligned box
     * by width, and the travelled segment counts if either endpoint is inside or it crosses the
     * box. An axis-aligned box covers more space than the distance test in flowGuardContains.
     */
    private static boolean flowGuardContainsSegment(Flow flow, Vec3 from, Vec3 to) {
        Vec3 anchor = flow.owner.position();
        double height = flow.owner.getBbHeight() * 0.56;
        Vec3 facing = flow.owner.getViewVector(1.0F);
        Vec3 start = anchor.add(AttachedEffectTransform.orient(
                new Vec3(0.0, height, 0.15), facing, SwordCutNetwork.Attachment.YAW_PITCH));
        Vec3 end = anchor.add(AttachedEffectTransform.orient(
                new Vec3(0.0, height, 1.15), facing, SwordCutNetwork.Attachment.YAW_PITCH));
        double width = flow.ultimate ? 2.2 : 1.65;
        AABB guard = new AABB(start, end).inflate(width);
        return guard.contains(from) || guard.contains(to) || guard.clip(from, to).isPresent();
    }

    /**
     * Recognises damage tagged with a WaterSaintSkill instance, which is how hooks skip the damage
     * this runtime deals itself.
     */
    private static boolean isWaterAbilityDamage(DamageSource source) {
        return source instanceof TensuraDamageSource tensura
                && tensura.tensura$getAbilityInstance() != null
                && tensura.tensura$getAbilityInstance().getSkill() instanceof WaterSaintSkill;
    }

    /**
     * Returns one capture-kind bit: 4 for magic, 2 for projectiles, 1 for anything else. Basin ORs
     * these into captureTypes.
     */
    private static int counterType(DamageSource source) {
        if (source instanceof TensuraDamageSource tensura && tensura.tensura$getAbilityInstance() != null
                && tensura.tensura$getAbilityInstance().getSkill() instanceof Magic) return 4;
        return source.getDirectEntity() instanceof Projectile ? 2 : 1;
    }

    /**
     * Default source: a player attack with no element.
     */
    private static DamageSource source(ManasSkillInstance instance, LivingEntity owner, int mode) {
        return source(instance, owner, mode, DamageTypes.PLAYER_ATTACK, null);
    }

    /**
     * Tags the source with the skill instance and mode and makes it bypass dodging. HEAVENFALL and
     * INTERNAL_ART_DAMAGE also get resistance bypass level 1. A source that is not a
     * TensuraDamageSource is returned untagged.
     */
    private static DamageSource source(ManasSkillInstance instance, LivingEntity owner, int mode,
                                       ResourceKey<DamageType> type, Element element) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(owner.level(), type, owner);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(instance);
            tensura.tensura$setAbilityMode(mode);
            tensura.tensura$setDodgeBypass();
            if (mode == HEAVENFALL || mode == INTERNAL_ART_DAMAGE) tensura.tensura$setResistanceBypassLevel(1.0F);
            if (element != null) tensura.tensura$setElement(element);
        }
        return source;
    }

    /**
     * Splits damage into 80% physical and 20% water blade with the water element; for example 10
     * becomes 8 and 2. invulnerableTime is cleared before each part so the second is not blocked
     * by the first's hurt cooldown. If the physical part kills, the water part is skipped. Returns
     * true if either part landed.
     */
    private static boolean hurtWater(ManasSkillInstance instance, LivingEntity owner,
                                     LivingEntity target, int mode, float totalDamage) {
        float total = Math.max(0.0F, totalDamage);
        target.invulnerableTime = 0;
        boolean physical = target.hurt(source(instance, owner, mode), total * 0.80F);
        if (!target.isAlive()) return physical;
        target.invulnerableTime = 0;
        boolean water = target.hurt(source(instance, owner, mode,
                TensuraDamageTypes.WATER_BLADE, Element.WATER), total * 0.20F);
        return physical || water;
    }

    /**
     * Uses the attack damage and mastery multiplier captured when the Action was created.
     */
    private static float physicalDamage(Action action, double minimum, double multiplier) {
        return WaterCombatMath.artDamage(minimum, action.attackDamage, multiplier, action.masteryDamageMultiplier);
    }

    /**
     * Scales the value by the mastery damage multiplier only when the given art is mastered.
     */
    private static double masteredDamage(ServerPlayer player, WaterStyleData.Art art, double value) {
        return WaterStyleData.isMastered(player, art)
                ? value * WaterStyleConfig.VALUES.water.secretArtMasteryDamageMultiplier.get() : value;
    }

    /**
     * Scales the value by the mastery range multiplier only when the given art is mastered.
     */
    private static double masteredRange(ServerPlayer player, WaterStyleData.Art art, double value) {
        return WaterStyleData.isMastered(player, art)
                ? value * WaterStyleConfig.VALUES.water.secretArtMasteryRangeMultiplier.get() : value;
    }

    /**
     * The scaled cooldown is rounded and never negative; for example 30 s at 0.75 gives 23, since
     * 22.5 rounds up.
     */
    private static int masteredCooldown(ServerPlayer player, WaterStyleData.Art art, int seconds) {
        return WaterStyleData.isMastered(player, art)
                ? Math.max(0, (int) Math.round(seconds * WaterStyleConfig.VALUES.water.secretArtMasteryCooldownMultiplier.get()))
                : seconds;
    }

    private static boolean isUltimate(ManasSkillInstance instance) {
        return instance.getSkill() instanceof WaterGodReidaReiaSkill;
    }

    /**
     * The stack cap comes from the ultimate or base config value.
     */
    private static int currentCap(ManasSkillInstance instance) {
        return isUltimate(instance) ? WaterStyleConfig.VALUES.water.currentUltimateStacks.get()
                : WaterStyleConfig.VALUES.water.currentStacks.get();
    }

    /**
     * Picks among learned skills that are WaterSaintSkill. Booleans sort false before true, so max
     * prefers an instance whose skill is WaterGodReidaReiaSkill. Returns null when there is none.
     */
    private static ManasSkillInstance waterInstance(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(skill -> skill.getSkill() instanceof WaterSaintSkill)
                .max(Comparator.comparing(skill -> skill.getSkill() instanceof WaterGodReidaReiaSkill))
                .orElse(null);
    }

    /**
     * Unlike applyStyleDamage, this does not check that the attack is physical; it only needs a
     * direct hit by the player holding a fencer weapon.
     */
    private static boolean isOrdinarySwordAttack(ServerPlayer player, DamageSource source) {
        return source.getEntity() == player && source.getDirectEntity() == player
                && player.getMainHandItem().is(MisariaTags.FENCER_WEAPONS);
    }

    /**
     * Per-target rate limiter: returns true and records now only when at least interval ticks have
     * passed since the last recorded reaction. A target never seen before is always ready.
     */
    private static boolean ready(Map<UUID, Long> reactions, UUID target, long now, int interval) {
        // Halved so the subtraction below cannot overflow.
        long previous = reactions.getOrDefault(target, Long.MIN_VALUE / 2);
        if (now - previous < interval) return false;
        reactions.put(target, now);
        return true;
    }

    /**
     * Builds a key for one damage event from three parts XORed together: the direct entity's UUID
     * low bits, the source object's identity hash shifted into the upper half, and the game time
     * times a fixed odd constant. The same DamageSource object reported twice in one tick yields
     * the same key.
     */
    private static long sourceNonce(DamageSource source) {
        long direct = source.getDirectEntity() == null ? 0L : source.getDirectEntity().getUUID().getLeastSignificantBits();
        long time = source.getEntity() == null ? 0L : source.getEntity().level().getGameTime();
        return direct ^ ((long) System.identityHashCode(source) << 32) ^ (time * 0x9E3779B97F4A7C15L);
    }

    /**
     * Ignores height, so the Stillwater circle is a vertical cylinder.
     */
    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double x = first.x - second.x, z = first.z - second.z;
        return x * x + z * z;
    }

    /**
     * Moves both ends into anchor-relative coordinates and tests them against a formation of the
     * given radius with half-height 3, matching the box scanned in tickStillwater.
     */
    private static boolean formationContainsSegment(Vec3 from, Vec3 to, Stillwater field) {
        Vec3 start = from.subtract(field.anchor);
        Vec3 end = to.subtract(field.anchor);
        return WaterCombatMath.segmentIntersectsFormation(
                start.x, start.y, start.z, end.x, end.y, end.z, field.radius, 3.0);
    }

    /**
     * Projects the point onto the segment and clamps the factor t to [0, 1]; a near-zero segment
     * falls back to the distance from start. For example, point (1, 1, 0) against (0, 0, 0)-(2, 0,
     * 0) gives t = 0.5, nearest point (1, 0, 0), result 1.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double length = segment.lengthSqr();
        if (length < 1.0E-8) return point.distanceToSqr(start);
        double t = Math.clamp(point.subtract(start).dot(segment) / length, 0.0, 1.0);
        return point.distanceToSqr(start.add(segment.scale(t)));
    }

    /**
     * Crossing with the up axis gives a horizontal sideways vector. A vertical direction yields
     * zero and falls back to +X.
     */
    private static Vec3 lateral(Vec3 direction) {
        return normalized(direction.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0));
    }

    /**
     * Drops the vertical part; a straight up or down direction falls back to +Z.
     */
    private static Vec3 horizontal(Vec3 direction) {
        return normalized(new Vec3(direction.x, 0, direction.z), new Vec3(0, 0, 1));
    }

    /**
     * Horizontal direction from owner to target, or the owner's horizontal look when they share a
     * column.
     */
    private static Vec3 forwardToward(LivingEntity owner, LivingEntity target) {
        return normalized(target.position().subtract(owner.position()).multiply(1, 0, 1),
                horizontal(owner.getLookAngle()));
    }

    /**
     * Returns the fallback instead of normalising a near-zero vector.
     */
    private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
        return vector.lengthSqr() < 1.0E-8 ? fallback : vector.normalize();
    }

    /**
     * Draws again until the value is non-zero, so zero is never returned.
     */
    private static long nonce() {
        long value; do value = NONCES.nextLong(); while (value == 0L); return value;
    }

    /**
     * Packs the owner, skill id, mode, a fresh nonce, activation type and start and end ticks; the
     * nonce later identifies this session's effects in stop.
     */
    private static AbilitySessionRegistry.SessionMetadata metadata(ManasSkillInstance instance,
                                                                   ServerPlayer player, int mode,
                                                                   AbilitySessionRegistry.ActivationType activation,
                                                                   long started, long ends) {
        return new AbilitySessionRegistry.SessionMetadata(player.getUUID(), instance.getSkillId(),
                mode, nonce(), activation, started, ends);
    }

    /**
     * Every channel and modifier id lives under the misaria namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    /**
     * Base of every technique session, kept in ACTIONS. The owner's attack damage is captured at
     * creation, so later attribute changes do not affect a running technique.
     */
    private abstract static class Action implements AbilitySessionRegistry.ManagedSession {
        private final AbilitySessionRegistry.SessionMetadata metadata;
        final ManasSkillInstance instance;
        final ServerPlayer owner;
        final boolean ultimate;
        final double attackDamage;
        final double masteryDamageMultiplier;

        Action(AbilitySessionRegistry.SessionMetadata metadata, ManasSkillInstance instance,
               ServerPlayer owner) {
            this.metadata = metadata; this.instance = instance; this.owner = owner;
            this.ultimate = WaterStyleRuntime.isUltimate(instance);
            this.attackDamage = owner.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // Only modes STILLWATER through HEAVENFALL get the mastery damage multiplier, read
            // from the art at index mode minus one; FLOW and DEPRIVATION use 1.0.
            this.masteryDamageMultiplier = metadata.mode() >= STILLWATER
                    && metadata.mode() <= HEAVENFALL
                    && WaterStyleData.isMastered(owner, WaterStyleData.Art.values()[metadata.mode() - STILLWATER])
                    ? WaterStyleConfig.VALUES.water.secretArtMasteryDamageMultiplier.get() : 1.0;
        }

        @Override public AbilitySessionRegistry.SessionMetadata metadata() { return metadata; }
    }

    private static final class Flow extends Action {
        /**
         * until is Long.MAX_VALUE for an indefinite guard, and cooldownSeconds is applied by
         * cleanupAction when the guard ends.
         */
        final long until; final boolean indefinite; final int cooldownSeconds;
        /**
         * Starts at Long.MIN_VALUE so the first counter always clears the set.
         */
        long reactionTick = Long.MIN_VALUE;
        /**
         * Damage event keys already countered in the tick given by reactionTick.
         */
        final Set<Long> reactedSources = new HashSet<>();
        /**
         * Projectiles already deflected by this guard, so each is turned only once.
         */
        final Set<UUID> projectiles = new HashSet<>();

        Flow(AbilitySessionRegistry.SessionMetadata metadata, ManasSkillInstance instance,
             ServerPlayer owner, long until, boolean indefinite, int cooldownSeconds) {
            super(metadata, instance, owner);
            this.until = until; this.indefinite = indefinite; this.cooldownSeconds = cooldownSeconds;
        }
    }

    /**
     * Formation session. inside and lastPositions describe the previous tick, lastReaction
     * rate-limits cuts per target, and deflectedProjectiles, cutTargets and damaged feed its
     * trial.
     */
    private static final class Stillwater extends Action {
        final Vec3 anchor; final double radius;
        final Set<UUID> inside = new HashSet<>(), projectiles = new HashSet<>(), cutTargets = new HashSet<>();
        final Map<UUID, Vec3> lastPositions = new HashMap<>(); final Map<UUID, Long> lastReaction = new HashMap<>();
        int deflectedProjectiles; boolean damaged;

        Stillwater(AbilitySessionRegistry.SessionMetadata metadata, ManasSkillInstance instance,
                   ServerPlayer owner, Vec3 anchor, double radius) {
            super(metadata, instance, owner); this.anchor = anchor; this.radius = radius;
        }
    }

    /**
     * Wave session. released marks that the wind-up has ended, hit and echoed allow one hit and
     * one echo per target, killedTargets feeds the trial, and processedBlocks stops blocks from
     * being cut twice.
     */
    private static final class Horizon extends Action {
        final Vec3 start, end; final double halfWidth; final int travelTicks; boolean released;
        final Set<UUID> hit = new HashSet<>();
        final Set<UUID> killedTargets = new HashSet<>();
        final Set<UUID> echoed = new HashSet<>();
        final Set<BlockPos> processedBlocks = new HashSet<>();

        Horizon(AbilitySessionRegistry.SessionMetadata metadata, ManasSkillInstance instance,
                ServerPlayer owner, Vec3 start, Vec3 end, double halfWidth, int travelTicks) {
            super(metadata, instance, owner);
            this.start = start; this.end = end;
            this.halfWidth = halfWidth; this.travelTicks = travelTicks;
        }
    }

    /**
     * Riptide session on one target UUID. executedCuts counts up to totalCuts, and the flags
     * record the launch, airborne hits and kills used by cleanupAction.
     */
    private static final class Riptide extends Action {
        final UUID target; final int totalCuts; int executedCuts;
        boolean ownerLaunched, airborneHit, killedTarget;

        Riptide(AbilitySessionRegistry.SessionMetadata metadata, ManasSkillInstance instance,
                ServerPlayer owner, UUID target, int totalCuts) {
            super(metadata, instance, owner); this.target = target; this.totalCuts = totalCuts;
        }
    }

    /**
     * Basin session. stored grows up to cap, captureTypes is a bitmask of capture kinds,
     * projectileIds remembers projectiles already seen, and cooldownApplied stops the cooldown
     * from starting twice.
     */
    private static final class Basin extends Action {
        final double cap; final int projectileLimit; final Set<UUID> projectileIds = new HashSet<>();
        double stored; int captures, projectiles, captureTypes; boolean cooldownApplied;

        Basin(AbilitySessionRegistry.SessionMetadata metadata, ManasSkillInstance instance,
              ServerPlayer owner, double cap, int projectileLimit) {
            super(metadata, instance, owner); this.cap = cap; this.projectileLimit = projectileLimit;
        }
    }

    /**
     * Domain session. viewers are players currently sent the overlay, and lastPositions and
     * lastEnergy hold each target's previous tick values for the movement and energy triggers.
     */
    private static final class DomainField extends Action {
        final Vec3 anchor; final double radius; final boolean mastered;
        final Set<UUID> inside = new HashSet<>(), viewers = new HashSet<>();
        final Map<UUID, Vec3> lastPositions = new HashMap<>();
        final Map<UUID, double[]> lastEnergy = new HashMap<>(); final Map<UUID, Long> lastReaction = new HashMap<>();

        DomainField(AbilitySessionRegistry.SessionMetadata metadata, ManasSkillInstance instance,
                    ServerPlayer owner, Vec3 anchor, double radius, boolean mastered) {
            super(metadata, instance, owner); this.anchor = anchor; this.radius = radius; this.mastered = mastered;
        }
    }

    /**
     * Endless Current state for one player. trialStarted of 0 means no open trial window, and the
     * last tick and target pairs suppress repeat processing within one tick.
     */
    private static final class CurrentState {
        int stacks, trialSources; long lastCombat, nextDecay, trialStarted;
        long lastEchoTick = Long.MIN_VALUE; UUID lastEchoTarget;
        long lastSwordTick = Long.MIN_VALUE; UUID lastSwordTarget;
    }

    /**
     * One pending echo: at is the game tick it lands on, and nonce identifies its effect.
     */
    private record DelayedCut(UUID target, long at, float damage, long nonce) {}

    private static final AbilitySessionRegistry.Channel<Integer> LEGACY_RIPTIDE_CHANNEL =
            AbilitySessionRegistry.channel(id("water/riptide_chain"));

    /**
     * Kinds of action that make a domain cut; the ordinal is sent to the cut effect, so reordering
     * changes what clients receive.
     */
    public enum DomainTrigger {
        ENTRY, MOVEMENT, ATTACK, PROJECTILE, SKILL, SPELL, TELEPORT, ENERGY, ITEM
    }

    /**
     * One queued Heavenfall strike, with its final damage, capture kinds and the game tick it
     * lands on.
     */
    private record HeavenfallImpact(ManasSkillInstance instance, Vec3 center, double radius,
                                    float damage, int captureTypes, long at) {}
}
