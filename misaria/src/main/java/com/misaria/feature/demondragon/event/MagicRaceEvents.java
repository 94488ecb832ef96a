/*
 * Applies several magic systems to the running game on the server side only. Every entity tick
 * drives the time and void runtimes, and players additionally drive magic progression, gravity
 * fields, time handling and the release of held magic they can no longer pay for. An entity that
 * TimeMagicRuntime reports as frozen has its attacks, projectiles, item use, interactions and
 * block breaking or placing cancelled. Death, logout, respawn and dimension change clear each
 * player's gravity and time state, and server stop clears every runtime store. Most state lives in
 * TimeMagicRuntime, GravityMagics and the other runtime classes these handlers call.
 */
package com.misaria.feature.demondragon.event;

import com.misaria.bootstrap.TensuraEvolved;
import com.misaria.feature.gravity.magic.GravityMagics;
import com.misaria.feature.mushoku.magic.MagicProgression;
import com.misaria.feature.mushoku.skill.EducationGodSkill;
import com.misaria.feature.time.magic.TimeMagicRuntime;
import com.misaria.feature.voidstorage.runtime.VoidTravelRuntime;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.registry.MisariaMagics;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.soul.SoulRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * With no bus given, these static listeners attach to the game bus. They run alongside the
 * MisariaProgressEvents listeners for the same events.
 */
@EventBusSubscriber(modid = TensuraEvolved.MOD_ID)
public final class MagicRaceEvents {
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Client copies of entities are skipped, so the runtimes below only ever see server-side
        // entities.
        if (event.getEntity().level().isClientSide) return;
        // The time and void runtimes tick every entity. The calls after the player check run only
        // for server players.
        TimeMagicRuntime.tickEntity(event.getEntity());
        VoidTravelRuntime.tickEntity(event.getEntity());
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MagicProgression.tick(player);
        GravityMagics.tickFields(player);
        // The second argument is whether the player currently has the TIME_REVERSE magic.
        TimeMagicRuntime.tickPlayer(player, SkillUtils.hasSkill(player, MisariaMagics.TIME_REVERSE.get()));
        // Runs last in the tick, after progression and the field and time updates, so it checks
        // magicule with this tick's changes already applied.
        releaseDepletedHeldMagic(player);
    }

    /**
     * Releases every held magic whose magicule cost the player can no longer pay.
     * A 1e-6 tolerance keeps rounding from releasing a skill the player can just afford.
     */
    private static void releaseDepletedHeldMagic(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // The loop can release skills through handleSkillRelease, so it walks a snapshot rather
        // than the live held collection.
        for (TickingSkill held : List.copyOf(storage.getHeldSkills())) {
            if (!(held.getSkill() instanceof Magic magic)) continue;
            // A held entry with no matching skill instance in storage is skipped and never
            // released.
            ManasSkillInstance instance = storage.getSkill(held.getSkill()).orElse(null);
            if (instance == null) continue;
            // Negative costs are clamped to zero. A NaN cost stays NaN, because Math.max returns
            // NaN when either argument is NaN.
            double required = Math.max(0.0, magic.getMagiculeCost(player, instance, held.getMode()));
            // The negated >= treats NaN as unaffordable, because a comparison with NaN is false,
            // so the skill is released. Example: magicule 9.9999995 and cost 10 give 10.0000005 >=
            // 10, so the skill stays held.
            if (!(TensuraEnergyAccess.getMagicule(player) + 1.0e-6 >= required)) {
                storage.handleSkillRelease(instance, held.getKeyNumber(), held.getMode(), true);
            }
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // An attack is blocked if either the causing entity or the direct entity (such as a
        // projectile) is frozen.
        if (TimeMagicRuntime.isFrozen(event.getSource().getEntity())
                || TimeMagicRuntime.isFrozen(event.getSource().getDirectEntity())) {
            event.setCanceled(true);
            // Returning here means no divination dodge is attempted for damage that is already
            // cancelled.
            return;
        }
        if (TimeMagicRuntime.tryDivinationDodge(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // A frozen projectile never lands. The counterspell is only tried for entity hits on a
        // living target.
        if (TimeMagicRuntime.isFrozen(event.getProjectile())) {
            event.setCanceled(true);
        } else if (event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.getEntity() instanceof LivingEntity target
                && EducationGodSkill.tryReflectCounterspell(event.getProjectile(), target)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (TimeMagicRuntime.isFrozen(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Every player interaction type is routed through cancelFrozen.
     */
    @SubscribeEvent public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) { cancelFrozen(event); }
    @SubscribeEvent public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) { cancelFrozen(event); }
    @SubscribeEvent public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) { cancelFrozen(event); }
    @SubscribeEvent public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) { cancelFrozen(event); }
    @SubscribeEvent public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) { cancelFrozen(event); }
    @SubscribeEvent public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) { cancelFrozen(event); }
    @SubscribeEvent public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) { cancelFrozen(event); }

    private static void cancelFrozen(PlayerInteractEvent event) {
        // Some PlayerInteractEvent subclasses do not implement ICancellableEvent. The instanceof
        // check is the only way to reach setCanceled, and for those subclasses nothing happens
        // even when the player is frozen.
        if (TimeMagicRuntime.isFrozen(event.getEntity()) && event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
        }
    }

    @SubscribeEvent public static void onDeath(LivingDeathEvent event) {
        // A dying player loses their gravity and time state.
        if (event.getEntity() instanceof ServerPlayer player) {
            GravityMagics.clearOwner(player);
            TimeMagicRuntime.clearPlayer(player);
        } else if (!(event.getSource().getEntity() instanceof ServerPlayer)) {
            TimeMagicRuntime.recordNonPlayerDeath(event.getEntity());
        }
    }

    @SubscribeEvent public static void onBreak(BlockEvent.BreakEvent event) {
        // Only server levels are checked, so client-side block events pass through.
        if (event.getLevel() instanceof ServerLevel && TimeMagicRuntime.isFrozen(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel && TimeMagicRuntime.isFrozen(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent public static void onCropGrow(CropGrowEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // The crop's pre-growth state is recorded with null as the last argument.
            TimeMagicRuntime.recordBlockChange(level, event.getPos(), event.getOriginalState(), null);
        }
    }

    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GravityMagics.clearOwner(player);
            TimeMagicRuntime.clearPlayer(player);
        }
    }
    @SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GravityMagics.clearOwner(player);
            TimeMagicRuntime.clearPlayer(player);
        }
    }
    /**
     * This handler has no ServerPlayer check, unlike the others. Recovery data moves from the old
     * player entity to its replacement.
     */
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) {
        GravityMagics.copyRecovery(event.getOriginal(), event.getEntity());
    }
    @SubscribeEvent public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GravityMagics.clearOwner(player);
            TimeMagicRuntime.clearPlayer(player);
        }
    }
    /**
     * The runtimes clear only here or per player. Clearing them all at shutdown keeps their
     * contents from reaching the next server started in the same process.
     */
    @SubscribeEvent public static void onServerStopping(ServerStoppingEvent event) {
        SoulRegistry.clearAll();
        TimeMagicRuntime.clearAll();
        GravityMagics.clearRuntime(event.getServer());
        VoidTravelRuntime.clear();
        AbilitySessionRegistry.clearAll();
    }

    /**
     * Static-only holder, so it cannot be instantiated.
     */
    private MagicRaceEvents() {}
}
