/*
 * Server-side tracker that turns player movement and combat events into discoveries of water arts.
 * Per-player State lives in a static map keyed by UUID. tick updates sprint tracking and expires
 * timers each game tick. The event methods test the predicates in WaterDiscoveryRules, and
 * discover announces an art only when the grant reports success. tick drops the state of players
 * who hold neither water skill.
 */
package com.misaria.feature.water.data;

import com.misaria.feature.water.skill.WaterSaintSkill;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.progression.EntityClassification;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class WaterDiscoveryRuntime
{
    /**
     * Entries are created lazily by tick and the event methods. They are removed by tick when the
     * skill is gone, or by clear.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private WaterDiscoveryRuntime()
    {
    }

    public static void tick(ServerPlayer player)
    {
        if (!ownsWater(player))
        {
            STATES.remove(player.getUUID());
            return;
        }

        long tick = player.level().getGameTime();
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State(player.position(), tick));
        Vec3 position = player.position();
        // This is the horizontal displacement since the previous tick, with Y zeroed so jumps do
        // not count as movement.
        Vec3 delta = position.subtract(state.lastPosition).multiply(1.0d, 0.0d, 1.0d);

        // The threshold of 0.0025 is 0.05 blocks squared, so slower drift does not count as
        // sprinting.
        if (player.isSprinting() && delta.lengthSqr() > 0.0025d)
        {
            Vec3 heading = delta.normalize();
            // The run restarts whenever the heading turns more than 35 degrees; the first
            // sprinting tick also starts a run.
            if (state.sprintHeading == null
                    || state.sprintHeading.dot(heading) < WaterDiscoveryRules.HORIZON_DIRECTION_COSINE)
            {
                state.sprintStart = position;
                state.sprintHeading = heading;
            }
            // Distance is measured in 3D from the run start. Each qualifying tick pushes the
            // strike deadline 20 ticks ahead.
            if (position.distanceTo(state.sprintStart) >= WaterDiscoveryRules.HORIZON_DISTANCE)
            {
                state.horizonQualifiedUntil = tick + WaterDiscoveryRules.HORIZON_STRIKE_WINDOW;
            }
        }
        else
        {
            // Stopping or not sprinting discards the run, so 30 blocks must be covered in one
            // unbroken straight sprint.
            state.sprintStart = position;
            state.sprintHeading = null;
        }

        // An Endless Current sequence that has run past 200 ticks is abandoned.
        if (state.currentStarted > 0L
                && tick - state.currentStarted > WaterDiscoveryRules.MULTI_TARGET_WINDOW)
        {
            resetCurrent(state);
        }
        // A recorded Horizon strike stays valid only on its own tick and the next, matching the
        // window in swordKill.
        if (state.horizonStrikeAt > 0L && tick > state.horizonStrikeAt + 1L)
        {
            state.horizonStrikeAt = 0L;
            state.horizonStrikeTarget = null;
        }
        // This must run last, so the next tick's delta and swordHit's movement check compare
        // against this tick's position.
        state.lastPosition = position;
    }

    public static void swordHit(ServerPlayer player, LivingEntity target)
    {
        if (!ownsWater(player) || !hostileTo(player, target))
        {
            return;
        }
        long tick = player.level().getGameTime();
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State(player.position(), tick));

        // A hostile hit inside the window consumes the qualification and records which target the
        // kill must be.
        if (WaterDiscoveryRules.horizon(tick, state.horizonQualifiedUntil))
        {
            state.horizonStrikeAt = tick;
            state.horizonStrikeTarget = target.getUUID();
            state.horizonQualifiedUntil = 0L;
        }

        if (WaterDiscoveryRules.riptide(clearanceAboveGround(player), clearanceAboveGround(target)))
        {
            discover(player, WaterStyleData.Art.RIPTIDE_SEVERANCE);
        }

        // The player counts as moving if displaced since the last tick or if horizontal velocity
        // exceeds 0.05 blocks per tick.
        boolean horizontallyMoving = horizontalDistanceSqr(player.position(), state.lastPosition) > 0.0025d
                || player.getDeltaMovement().multiply(1.0d, 0.0d, 1.0d).lengthSqr() > 0.0025d;
        if (horizontallyMoving)
        {
            if (state.currentStarted <= 0L)
            {
                state.currentStarted = tick;
            }
            state.currentTargets.add(target.getUUID());
            // The set ignores repeat hits on the same target. Example: moving hits on A at tick
            // 100 and B at tick 250 give 2 targets within 150 ticks, so the art is discovered and
            // the sequence resets.
            if (WaterDiscoveryRules.current(tick, state.currentStarted, state.currentTargets.size(), true))
            {
                discover(player, WaterStyleData.Art.ENDLESS_CURRENT);
                resetCurrent(state);
            }
        }

        // The attacker recorded during a low-health flow response must be struck back within 160
        // ticks of that response.
        if (state.heavenfallAttacker != null
                && state.heavenfallAttacker.equals(target.getUUID())
                && tick <= state.heavenfallResponseUntil)
        {
            discover(player, WaterStyleData.Art.HEAVENFALL_BASIN);
            state.heavenfallAttacker = null;
        }
    }

    public static void missedSwordAttack(ServerPlayer player)
    {
        // A miss does not consume the Horizon qualification.
    }

    public static void flowResponse(ServerPlayer player, LivingEntity attacker, float prevented)
    {
        long tick = player.level().getGameTime();
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State(player.position(), tick));
        // Each hostile response adds to the count until damageTaken resets it. Once the count
        // reaches 3, each later response calls discover again, which announces only if the grant
        // succeeds.
        if (hostileTo(player, attacker))
        {
            state.stillFlowResponses++;
            if (WaterDiscoveryRules.stillwater(state.stillFlowResponses, state.stillwaterDamaged))
            {
                discover(player, WaterStyleData.Art.STILLWATER_FORMATION);
            }
        }
        // The setup needs health at or below half. A later qualifying attacker replaces an earlier
        // one and restarts the window.
        if (attacker != null
                && hostileTo(player, attacker)
                && WaterDiscoveryRules.heavenfallSetup(player.getHealth(), player.getMaxHealth()))
        {
            state.heavenfallAttacker = attacker.getUUID();
            state.heavenfallResponseUntil = tick + WaterDiscoveryRules.HEAVENFALL_RESPONSE_WINDOW;
        }
    }

    public static void swordKill(ServerPlayer player, LivingEntity killed)
    {
        // get is used rather than computeIfAbsent, because a missing state means no strike was
        // recorded.
        State state = STATES.get(player.getUUID());
        if (state == null || killed == null || state.horizonStrikeTarget == null)
        {
            return;
        }
        long tick = player.level().getGameTime();
        if (killed.getUUID().equals(state.horizonStrikeTarget)
                && tick <= state.horizonStrikeAt + 1L)
        {
            discover(player, WaterStyleData.Art.RIVER_CUTTING_HORIZON);
        }
        // Any tracked kill clears the pending strike, even when the victim was a different entity.
        state.horizonStrikeAt = 0L;
        state.horizonStrikeTarget = null;
    }

    public static void damageTaken(ServerPlayer player)
    {
        State state = STATES.get(player.getUUID());
        if (state != null)
        {
            // Taking damage restarts the Stillwater response count from zero.
            state.stillFlowResponses = 0;
            state.stillwaterDamaged = false;
        }
    }

    public static void clear(ServerPlayer player)
    {
        STATES.remove(player.getUUID());
    }

    private static void discover(ServerPlayer player, WaterStyleData.Art art)
    {
        if (WaterStyleData.grant(player, art))
        {
            WaterSaintSkill.announceArt(player, art, false);
        }
    }

    private static boolean ownsWater(ServerPlayer player)
    {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Holding either water skill counts as owning water.
        return storage.getSkill(MisariaSkills.WATER_SAINT.get()).isPresent()
                || storage.getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).isPresent();
    }

    private static boolean hostileTo(ServerPlayer player, LivingEntity target)
    {
        // This excludes null, the player themself and protected allies. It counts monsters,
        // players, mobs targeting this player and bosses.
        return target != null
                && target != player
                && !MisariaAllyHelper.isProtected(player, target)
                && (target instanceof Enemy
                || target instanceof Player
                || target instanceof Mob mob && mob.getTarget() == player
                || EntityClassification.isBoss(target));
    }

    private static void resetCurrent(State state)
    {
        state.currentStarted = 0L;
        state.currentTargets.clear();
    }

    private static double horizontalDistanceSqr(Vec3 first, Vec3 second)
    {
        double x = first.x - second.x;
        double z = first.z - second.z;
        return x * x + z * z;
    }

    /**
     * Scans downward in the entity's block column, from the block below its feet, for at most 64
     * blocks and never below the world minimum. It returns the gap between the feet and the top of
     * the first block with a collision shape, or 64 if none is found. Example: feet at 70.0 with
     * the first solid block at y 64 gives 70 - 65 = 5.
     */
    static double clearanceAboveGround(LivingEntity entity)
    {
        int start = (int) Math.floor(entity.getBoundingBox().minY) - 1;
        int min = Math.max(entity.level().getMinBuildHeight(), start - 64);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = start; y >= min; y--)
        {
            cursor.set(entity.getBlockX(), y, entity.getBlockZ());
            if (!entity.level().getBlockState(cursor)
                    .getCollisionShape(entity.level(), cursor)
                    .isEmpty())
            {
                // The block top is taken as y + 1, a full block, regardless of the actual shape
                // height.
                return Math.max(0.0d, entity.getBoundingBox().minY - (y + 1.0d));
            }
        }
        return 64.0d;
    }

    /**
     * Mutable per-player tracking data. Zero ticks and null UUIDs mean the related sequence is
     * inactive.
     */
    private static final class State
    {
        Vec3 lastPosition;
        Vec3 sprintStart;
        Vec3 sprintHeading;
        long currentStarted;
        long heavenfallResponseUntil;
        long horizonQualifiedUntil;
        long horizonStrikeAt;
        boolean stillwaterDamaged;
        int stillFlowResponses;
        UUID heavenfallAttacker;
        UUID horizonStrikeTarget;
        final Set<UUID> currentTargets = new HashSet<>();

        State(Vec3 position, long tick)
        {
            this.lastPosition = position;
            this.sprintStart = position;
        }
    }
}
