/*
 * Carries out the void call skill's two actions and the timed return. attempt, used by a caller
 * standing in the void, rolls a chance based on both players' EP, sets the cooldown, records the
 * target's origin through VoidTravelRuntime, teleports the target into the void, and stamps the
 * target with a return time and the caller's UUID. approach moves the caller instead, to a spot
 * with solid ground near the target in the target's level. tick sends a stamped player back once
 * the time has passed, and clear removes the stamp.
 */
package com.misaria.feature.voidstorage.runtime;

import com.misaria.feature.konosuba.FortuneChanceService;
import com.misaria.feature.time.magic.TimeMagicRuntime;
import com.misaria.feature.voidstorage.world.VoidDimension;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoidCallRuntime {
    /**
     * Holds an absolute game time. Zero or a missing key means no return is pending.
     */
    private static final String RETURN_AT = "misaria_void_call_return_at";
    private static final String CALLER = "misaria_void_call_caller";

    public static boolean attempt(ServerPlayer caller, ServerPlayer target,
                                  ManasSkillInstance skill, int mode) {
        // These checks run before any cooldown is set, so a refused call costs nothing.
        if (!VoidDimension.isVoid(caller.level()) || target == caller
                || VoidDimension.isVoid(target.level()) || TimeMagicRuntime.isFrozen(target)) {
            return false;
        }
        boolean protectedTarget = MisariaAllyHelper.isProtected(caller, target);
        // EP is floored at 1 so the ratio can't divide by zero.
        double callerEp = Math.max(1.0, EpQueries.maximum(caller));
        double targetEp = Math.max(1.0, EpQueries.maximum(target));
        // With caller EP 300 and target EP 100 the chance is 0.75. At 10 against 1000 it is about
        // 0.01, which is raised to 0.08. At 1000 against 1 it is about 0.999, which is capped at
        // 0.90. A protected target always succeeds.
        double chance = protectedTarget ? 1.0
                : Math.max(0.08, Math.min(0.90, callerEp / (callerEp + targetEp)));
        boolean success = protectedTarget || FortuneChanceService.roll(caller, chance, 0.95);
        // A success uses the mastered or normal cooldown, and a failure uses a separate failure
        // cooldown.
        int cooldown = success
                ? skill.isMastered(caller)
                ? MisariaConfig.VALUES.voidCallCooldownMastered.get()
                : MisariaConfig.VALUES.voidCallCooldown.get()
                : MisariaConfig.VALUES.voidCallFailureCooldown.get();
        // The cooldown is set before the teleport, so a later abort (no void level, no
        // destination, target not found) still leaves the success cooldown in place.
        skill.setCoolDown(cooldown, mode);
        skill.markDirty();
        if (!success) {
            caller.sendSystemMessage(Component.translatable("message.misaria.void_call.resisted")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        ServerLevel voidLevel = caller.server.getLevel(VoidDimension.LEVEL_KEY);
        if (voidLevel == null) return false;
        // VoidTravelRuntime records where the target came from and returns the point in the void
        // to arrive at. Null aborts the call.
        Vec3 destination = VoidTravelRuntime.recordEntry(caller, target,
                target.level().dimension(), target.position(), voidLevel);
        if (destination == null) return false;
        UUID id = target.getUUID();
        target.teleportTo(voidLevel, destination.x, destination.y, destination.z,
                target.getYRot(), target.getXRot());
        // The target is looked up in the void level by UUID to confirm it arrived. If it did not,
        // no return time is stamped.
        if (!(voidLevel.getEntity(id) instanceof ServerPlayer called)) return false;
        VoidTravelRuntime.markArrivalGuard(called);
        // The configured duration is multiplied by 20, so it counts seconds at 20 ticks per
        // second: 30 gives a return 600 ticks after the current game time.
        called.getPersistentData().putLong(RETURN_AT, called.level().getGameTime()
                + 20L * (skill.isMastered(caller)
                ? MisariaConfig.VALUES.voidCallDurationMastered.get()
                : MisariaConfig.VALUES.voidCallDuration.get()));
        called.getPersistentData().putUUID(CALLER, caller.getUUID());
        called.sendSystemMessage(Component.translatable("message.misaria.void_call.called",
                caller.getGameProfile().getName()).withStyle(ChatFormatting.DARK_PURPLE));
        voidLevel.playSound(null, called.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1.15F, 0.52F);
        return true;
    }

    public static boolean approach(ServerPlayer caller, ServerPlayer target,
                                   ManasSkillInstance skill, int mode) {
        if (!VoidDimension.isVoid(caller.level()) || target == caller
                || VoidDimension.isVoid(target.level()) || TimeMagicRuntime.isFrozen(target)) {
            return false;
        }
        int radius = MisariaConfig.VALUES.voidCallApproachRadius.get();
        // The search runs in the target's level around the target's position, using the caller's
        // bounding box.
        Vec3 destination = findApproachPosition(target.serverLevel(), caller,
                target.position(), radius);
        if (destination == null) {
            caller.sendSystemMessage(Component.translatable(
                            "message.misaria.void_call.no_safe_destination")
                    .withStyle(ChatFormatting.RED));
            // When no spot is found, the failure cooldown applies and the caller stays where they
            // are.
            skill.setCoolDown(
                    MisariaConfig.VALUES.voidCallFailureCooldown.get(), mode);
            skill.markDirty();
            return false;
        }
        skill.setCoolDown(skill.isMastered(caller)
                ? MisariaConfig.VALUES.voidCallCooldownMastered.get()
                : MisariaConfig.VALUES.voidCallCooldown.get(), mode);
        skill.markDirty();
        // The caller leaves the void for the target's level, and no return time is stamped for
        // this move.
        caller.teleportTo(target.serverLevel(), destination.x, destination.y, destination.z,
                caller.getYRot(), caller.getXRot());
        target.serverLevel().playSound(null, BlockPos.containing(destination),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.15F, 0.62F);
        return true;
    }

    // Searches rings shrinking from the radius toward the center for a spot with room and solid ground.
    private static Vec3 findApproachPosition(ServerLevel level, Entity traveler,
                                             Vec3 center, int radius) {
        // The seed mixes the traveler's UUID halves with the game time, so the start angle changes
        // with the player and the tick.
        long seed = traveler.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(traveler.getUUID().getLeastSignificantBits(), 19)
                ^ level.getGameTime();
        // The low 16 bits map onto an angle from 0 to 2π.
        double baseAngle = ((seed & 0xFFFFL) / 65535.0D) * Math.PI * 2.0D;
        // The ring radius steps down by 4 and stops below 4: radius 12 tries rings 12, 8 and 4,
        // radius 10 tries 10 and 6, and radius 3 tries only 4.
        for (int ring = Math.max(4, radius); ring >= 4; ring -= 4) {
            // Sixteen samples are spaced evenly, 22.5 degrees apart, starting at the seeded angle.
            for (int sample = 0; sample < 16; sample++) {
                double angle = baseAngle + (sample * Math.PI * 2.0D / 16.0D);
                int x = (int) Math.floor(center.x + Math.cos(angle) * ring);
                int z = (int) Math.floor(center.z + Math.sin(angle) * ring);
                BlockPos column = new BlockPos(x, (int) Math.floor(center.y), z);
                // Columns in unloaded chunks are skipped instead of loaded.
                if (!level.isLoaded(column)) continue;
                // Heights are tried from 10 above the center down to 10 below, so the highest spot
                // that fits wins.
                for (int dy = 10; dy >= -10; dy--) {
                    Vec3 candidate = new Vec3(x + 0.5D, center.y + dy, z + 0.5D);
                    // The traveler's current box is shifted to the candidate, so the room check
                    // uses the traveler's real size.
                    AABB moved = traveler.getBoundingBox()
                            .move(candidate.subtract(traveler.position()));
                    BlockPos feet = BlockPos.containing(candidate);
                    // A spot needs a box free of collisions and a sturdy top face on the block
                    // under the feet.
                    if (level.noCollision(traveler, moved)
                            && level.getBlockState(feet.below()).isFaceSturdy(
                            level, feet.below(), Direction.UP)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    public static void tick(ServerPlayer player) {
        long returnAt = player.getPersistentData().getLong(RETURN_AT);
        // A stamp is ignored, but kept, while the player is outside the void.
        if (returnAt <= 0L || !VoidDimension.isVoid(player.level())) return;
        if (player.level().getGameTime() < returnAt) return;
        // Cleared only once the return succeeds, so later ticks retry a return that did not
        // happen and don't trigger a completed one again.
        if (VoidTravelRuntime.returnFromVoid(player)) clear(player);
    }

    /**
     * Removes the return time and the caller together, and tick then does nothing for this player.
     */
    public static void clear(ServerPlayer player) {
        player.getPersistentData().remove(RETURN_AT);
        player.getPersistentData().remove(CALLER);
    }

    private VoidCallRuntime() {}
}
