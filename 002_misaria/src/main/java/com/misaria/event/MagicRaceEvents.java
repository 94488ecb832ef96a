/*
 * Server-side event hooks that drive the time, void-travel, progression and gravity runtimes from
 * entity ticks. They also cancel what frozen entities try to do: deal damage, land projectiles,
 * use items, click, interact, and break or place blocks. Crop growth and deaths not caused by
 * players are recorded for the time runtime. Per-player time state is cleared on death, logout and
 * respawn, and every runtime is cleared when the server stops. Each player tick also
 * force-releases held magic the player can no longer pay for.
 */
package com.misaria.event;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.magic.GravityMagics;
import com.misaria.magic.MagicProgression;
import com.misaria.magic.TimeMagicRuntime;
import com.misaria.registry.MisariaMagics;
import com.misaria.skill.EducationGodSkill;
import com.misaria.world.VoidTravelRuntime;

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

@EventBusSubscriber(modid = "misaria")
public final class MagicRaceEvents {
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Client-side ticks are ignored, so the runtimes only change on the logical server.
        if (event.getEntity().level().isClientSide) {
            return;
        }
        // Time and void runtimes tick for every entity. The player-only steps below run just for
        // server players.
        TimeMagicRuntime.tickEntity(event.getEntity());
        VoidTravelRuntime.tickEntity(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) {
            MagicProgression.tick(player);
            GravityMagics.tickFields(player);
            // The flag passed is whether the player has the time-reverse magic.
            TimeMagicRuntime.tickPlayer(player, SkillUtils.hasSkill(player, MisariaMagics.TIME_REVERSE.get()));
            releaseDepletedHeldMagic(player);
        }
    }

    // Releases any held magic whose next magicule cost can no longer be paid.
    private static void releaseDepletedHeldMagic(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // A snapshot is iterated because releasing a skill inside the loop may change the live
        // held collection.
        for (TickingSkill held : List.copyOf(skills.getHeldSkills())) {
            if (!(held.getSkill() instanceof Magic magic)) {
                continue;
            }
            // Without a learned instance the cost cannot be computed, so such entries are skipped.
            ManasSkillInstance learned = skills.getSkill(held.getSkill()).orElse(null);
            if (learned == null) {
                continue;
            }
            // Negative costs are clamped to zero and so always count as payable.
            double cost = Math.max(0.0D, magic.getMagiculeCost(player, learned, held.getMode()));
            // The 1.0E-6 margin absorbs rounding. With a cost of 10, a pool of 9.9999995 still
            // pays, but 9.99 triggers release.
            if (TensuraEnergyAccess.getMagicule(player) + 1.0E-6D < cost) {
                skills.handleSkillRelease(learned, held.getKeyNumber(), held.getMode(), true);
            }
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage is cancelled if either the causing entity, such as a shooter, or the direct
        // entity, such as the projectile, is frozen. In that case the dodge check below is never
        // attempted.
        if (TimeMagicRuntime.isFrozen(event.getSource().getEntity()) || TimeMagicRuntime.isFrozen(event.getSource().getDirectEntity())) {
            event.setCanceled(true);
            return;
        }
        if (TimeMagicRuntime.tryDivinationDodge(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // A frozen projectile's impact is cancelled before any reflection is tried.
        if (TimeMagicRuntime.isFrozen(event.getProjectile())) {
            event.setCanceled(true);
            return;
        }
        // Only hits on living entities are offered for counterspell reflection. Block hits and
        // misses pass through.
        if (event.getRayTraceResult() instanceof EntityHitResult result
                && result.getEntity() instanceof LivingEntity target
                && EducationGodSkill.tryReflectCounterspell(event.getProjectile(), target)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (TimeMagicRuntime.isFrozen(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // Frozen players cannot perform any click or interaction.
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        cancelFrozen(event);
    }

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        cancelFrozen(event);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        cancelFrozen(event);
    }

    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        cancelFrozen(event);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        cancelFrozen(event);
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        cancelFrozen(event);
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        cancelFrozen(event);
    }

    private static void cancelFrozen(PlayerInteractEvent event) {
        // Interaction events that do not implement ICancellableEvent are left as they are, even
        // for frozen players.
        if (TimeMagicRuntime.isFrozen(event.getEntity()) && event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Player deaths reset that player's time state. Other deaths are recorded only when the
        // killer is not a server player, which includes deaths with no entity source.
        if (event.getEntity() instanceof ServerPlayer player) {
            TimeMagicRuntime.clearPlayer(player);
        } else if (!(event.getSource().getEntity() instanceof ServerPlayer)) {
            TimeMagicRuntime.recordNonPlayerDeath(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only server levels are handled, so client-side break events never get cancelled here.
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        if (TimeMagicRuntime.isFrozen(event.getPlayer())) {
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        if (TimeMagicRuntime.isFrozen(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent
    public static void onCropGrow(CropGrowEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // The state from before growth is recorded, tied to the position, for the time
            // runtime.
            TimeMagicRuntime.recordBlockChange(level, event.getPos(), event.getOriginalState(), null);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TimeMagicRuntime.clearPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TimeMagicRuntime.clearPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        TimeMagicRuntime.clearAll();
        GravityMagics.clearRuntime(event.getServer());
        VoidTravelRuntime.clear();
    }

    private MagicRaceEvents() {
    }
}
