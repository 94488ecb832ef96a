/*
 * Routes game and platform events into the Water style runtime, Water discovery tracking and Water
 * Saint runtime state. Server-side item use, teleports, skill activations and attacks become
 * domain triggers. Sword hits, misses, kills and damage taken feed discovery, and projectiles
 * reach the runtime when they join a level and after each tick. Death, logout and dimension change
 * clear per-entity state, death respawns copy saved data, and login reconciles stored ownership
 * with the skills the player holds. registerSkillHooks carries no subscription annotation, so it
 * must be called explicitly before skill activations are seen.
 */
package com.misaria.feature.water.event;

import com.misaria.feature.water.data.WaterDiscoveryRuntime;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.feature.water.network.WaterDiscoveryNetwork;
import com.misaria.feature.water.runtime.WaterStyleRuntime;
import com.misaria.feature.water.skill.WaterSaintSkill;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.relationship.MisariaAllyHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Platform and gameplay hooks that keep Water attribution and scheduled runtime ticks centralized. */
@EventBusSubscriber(modid = "misaria")
public final class WaterStyleEvents {
    @SubscribeEvent
    public static void useItem(LivingEntityUseItemEvent.Start event) {
        // Only the server-side event triggers the domain action.
        if (!event.getEntity().level().isClientSide) {
            WaterStyleRuntime.triggerDomainAction(event.getEntity(), WaterStyleRuntime.DomainTrigger.ITEM);
        }
    }

    @SubscribeEvent
    public static void teleport(EntityTeleportEvent event) {
        // Teleport events can carry any entity, so only living actors on the server can trigger
        // the domain.
        if (event.getEntity() instanceof LivingEntity actor && !actor.level().isClientSide) {
            WaterStyleRuntime.triggerDomainAction(actor, WaterStyleRuntime.DomainTrigger.TELEPORT);
        }
    }

    public static void registerSkillHooks() {
        // This hook goes on the skill library's own event rather than the NeoForge bus, and
        // returning pass lets the activation continue unchanged.
        SkillEvents.ACTIVATE_SKILL.register((skill, actor, key, mode) -> {
            if (!actor.level().isClientSide) {
                // Magic abilities count as SPELL and every other skill as SKILL.
                WaterStyleRuntime.triggerDomainAction(actor, skill.get().getSkill() instanceof Magic
                        ? WaterStyleRuntime.DomainTrigger.SPELL : WaterStyleRuntime.DomainTrigger.SKILL);
            }
            return EventResult.pass();
        });
    }

    @SubscribeEvent
    public static void attackEntity(AttackEntityEvent event) {
        if (!event.getEntity().level().isClientSide) {
            WaterStyleRuntime.triggerDomainAction(event.getEntity(), WaterStyleRuntime.DomainTrigger.ATTACK);
            // Any attacker triggers the domain, but a discovery sword hit needs a server player
            // holding a sword-tagged main-hand item and a living target.
            if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity target
                    && player.getMainHandItem().is(ItemTags.SWORDS)) {
                WaterDiscoveryRuntime.swordHit(player, target);
            }
        }
    }

    /** Empty sword swings only fire on the client, so they are reported to the server explicitly. */
    @SubscribeEvent
    public static void emptySwordSwing(PlayerInteractEvent.LeftClickEmpty event) {
        // This branch runs only on the client, and the player's tick count is sent with the
        // report.
        if (event.getEntity().level().isClientSide && event.getEntity().getMainHandItem().is(ItemTags.SWORDS)) {
            WaterDiscoveryNetwork.reportMiss(event.getEntity().tickCount);
        }
    }

    @SubscribeEvent
    public static void missedBlockSwing(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action counts, so the other actions of the same click do not report extra
        // misses.
        if (event.getEntity() instanceof ServerPlayer player && player.getMainHandItem().is(ItemTags.SWORDS)
                && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            WaterDiscoveryRuntime.missedSwordAttack(player);
        }
    }

    @SubscribeEvent
    public static void entityJoin(EntityJoinLevelEvent event) {
        // Projectiles are registered with the runtime only when they join a server level.
        if (!event.getLevel().isClientSide && event.getEntity() instanceof Projectile projectile) {
            WaterStyleRuntime.onProjectileSpawn(projectile);
        }
    }

    @SubscribeEvent
    public static void projectileTick(EntityTickEvent.Post event) {
        // Projectiles are checked first, and the ServerPlayer check limits discovery ticking to
        // the server.
        if (event.getEntity() instanceof Projectile projectile) WaterStyleRuntime.onProjectileTick(projectile);
        else if (event.getEntity() instanceof ServerPlayer player) WaterDiscoveryRuntime.tick(player);
    }

    @SubscribeEvent
    public static void damagePost(LivingDamageEvent.Post event) {
        // The post event carries the final damage, so hits reduced to zero count neither as real
        // damage nor as damage taken for discovery.
        if (event.getEntity() instanceof ServerPlayer player && event.getNewDamage() > 0.0F) {
            WaterStyleRuntime.onRealDamage(player, event.getSource(), event.getNewDamage());
            WaterDiscoveryRuntime.damageTaken(player);
        }
    }

    /** Runs on incoming damage before it is reduced, so blocked hits still count as attacks. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hostileAttack(LivingIncomingDamageEvent event) {
        // A null owner means no attacker could be resolved, and then nothing fires.
        LivingEntity attacker = MisariaAllyHelper.resolveDamageOwner(event.getSource());
        if (attacker != null) {
            WaterStyleRuntime.triggerDomainAction(attacker, WaterStyleRuntime.DomainTrigger.ATTACK);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Every death whose damage owner resolves to a server player is passed on, whatever the
        // victim or weapon, and swordKill receives the victim.
        if (MisariaAllyHelper.resolveDamageOwner(event.getSource()) instanceof ServerPlayer player) {
            WaterDiscoveryRuntime.swordKill(player, event.getEntity());
        }
        // Saint runtime is cleared for every dying entity, not just players.
        WaterSaintSkill.clearRuntime(event.getEntity());
        // Discovery network state is keyed by UUID and is dropped when a player dies.
        if (event.getEntity() instanceof ServerPlayer player) WaterDiscoveryNetwork.clear(player.getUUID());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Data is copied only for clones caused by death, and other clones skip this step.
        if (event.isWasDeath()) WaterStyleData.copyAfterDeath(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            // The two flags say whether the player currently holds Water Saint and Water God Reida
            // Reia.
            WaterStyleData.reconcileOwnership(player,
                    skills.getSkill(MisariaSkills.WATER_SAINT.get()).isPresent(),
                    skills.getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).isPresent());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears both the Saint runtime and the UUID-keyed network state.
        WaterSaintSkill.clearRuntime(event.getEntity());
        WaterDiscoveryNetwork.clear(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change clears only the Saint runtime and leaves discovery network state in
        // place.
        WaterSaintSkill.clearRuntime(event.getEntity());
    }

    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private WaterStyleEvents() {}
}
