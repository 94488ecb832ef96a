/*
 * Implements the gravity-boulder spell. Holding the skill past its cast time spawns a boulder
 * entity in front of the caster, and on each later held tick a limited number of blocks around a
 * fixed ground anchor are pulled into it. A left-click launches it, while release, logout, death
 * or forgetting the skill ends it. The player-to-boulder link is a session of entity UUID plus
 * random nonce, kept in a registry channel and mirrored as the nonce in the player's persistent
 * data, so active and recoverActive can rebuild it by scanning for the boulder carrying that
 * nonce.
 */
package com.misaria.feature.gravity.magic;

import com.misaria.feature.gravity.GravityBoulderVfx;
import com.misaria.feature.gravity.GravityCapturePlan;
import com.misaria.feature.gravity.entity.GravityBoulderEntity;
import com.misaria.feature.gravity.network.GravityBoulderNetwork;
import com.misaria.feature.mushoku.magic.MushokuAspectualMagic;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.WaterStyleConfig;
import com.misaria.registry.MisariaEntities;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaTags;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.terrain.ProgressiveTerrainOperations;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GravityBoulderMagic extends MushokuAspectualMagic {
    /**
     * Set by launch and cleared by onRelease or clearOwner; while it is set, onHeld does nothing,
     * so one hold cannot spawn a second boulder after a launch.
     */
    private static final String LAUNCHED_DURING_HOLD = "gravity_boulder_launched_during_hold";
    /**
     * Persistent-data key that mirrors the session nonce, with 0 meaning no session.
     */
    private static final String ACTIVE_NONCE = "MisariaGravityBoulderNonce";
    private static final AbilitySessionRegistry.Channel<BoulderSession> ACTIVE =
            AbilitySessionRegistry.channel(ResourceLocation.fromNamespaceAndPath("misaria", "gravity/boulder"));

    public GravityBoulderMagic() { super(AspectualMagic.AspectualType.GRAVITY, MagicCircleVariant.GRAVITY, "textures/magic/aspectual/gravity_field.png"); }
    @Override protected long requiredEp() { return WaterStyleConfig.VALUES.boulder.unlockMaximumEp.get(); }
    @Override protected double configuredCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return WaterStyleConfig.VALUES.boulder.cost.get(); }
    @Override protected int configuredCastTicks() { return WaterStyleConfig.VALUES.boulder.castTicks.get(); }
    @Override protected int configuredMasteredCastTicks() { return WaterStyleConfig.VALUES.boulder.masteredCastTicks.get(); }
    @Override protected int configuredCooldownSeconds(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }
    @Override protected boolean castingCircleAtFeet(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    @Override protected float castingCircleSize(ManasSkillInstance instance, LivingEntity entity, int mode) {
        double configuredRadius = instance.isMastered(entity) ? WaterStyleConfig.VALUES.boulder.radiusMastered.get()
                : WaterStyleConfig.VALUES.boulder.radius.get();
        // The circle is 0.315 of the configured radius but at least 0.6: radius 4 gives 1.26, and
        // radius 1 gives 0.6.
        return (float) Math.max(0.6D, configuredRadius * 0.315D);
    }

    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        int castTime = getCastingTime(instance, entity);
        if (heldTicks < castTime) return super.onHeld(instance, entity, heldTicks, mode);
        // The client keeps the hold going but does no work; everything below runs on the server.
        if (entity.level().isClientSide) return true;
        if (!entity.level().isClientSide && entity.getPersistentData().getBoolean(LAUNCHED_DURING_HOLD)) return true;
        if (!(entity instanceof ServerPlayer player)) return true;
        // When the game rule forbids skill griefing, the hold returns false and nothing is spawned
        // or captured.
        if (!TensuraGameRules.canSkillGrief(player.level())) return false;
        GravityBoulderEntity boulder = active(player);
        if (boulder == null) {
            float radius = (instance.isMastered(player) ? WaterStyleConfig.VALUES.boulder.radiusMastered.get() : WaterStyleConfig.VALUES.boulder.radius.get()).floatValue();
            boulder = new GravityBoulderEntity(MisariaEntities.GRAVITY_BOULDER.get(), player.serverLevel());
            BlockPos spawnanchor = groundAnchor(player);
            long nonce = ThreadLocalRandom.current().nextLong();
            boulder.initialize(player.getUUID(), nonce, radius, spawnanchor);
            // Spawns along the look direction at max(4.5, radius + 2.25) blocks from the eyes:
            // radius 2 gives 4.5, and radius 4 gives 6.25.
            Vec3 spawn = player.getEyePosition().add(player.getLookAngle().normalize().scale(Math.max(4.5D, radius + 2.25D)));
            boulder.setPos(spawn);
            // If the world refuses the entity, no session is recorded and the hold returns false.
            if (!player.serverLevel().addFreshEntity(boulder)) return false;
            // Later held ticks find this boulder through active and keep capturing into it.
            ACTIVE.put(player.getUUID(), new BoulderSession(boulder.getUUID(), nonce));
            player.getPersistentData().putLong(ACTIVE_NONCE, nonce);
        }
        capture(player, instance, boulder);
        return true;
    }

    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Release always ends the hold: the launch flag is cleared and the session dropped,
        // whether or not a launch happened.
        entity.getPersistentData().remove(LAUNCHED_DURING_HOLD);
        instance.markDirty();
        GravityBoulderEntity boulder = active(player);
        // A boulder not yet launched is ended with dropAtHeldAndDiscard, while a launched one is
        // left untouched.
        if (boulder != null && !boulder.launched()) boulder.dropAtHeldAndDiscard();
        ACTIVE.remove(player.getUUID());
        player.getPersistentData().remove(ACTIVE_NONCE);
    }

    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) clearOwner(player);
        super.onForgetSkill(instance, entity);
    }

    /**
     * Runs on each held tick after the cast time, scanning part of the offset sphere around the
     * fixed anchor and moving eligible blocks into the boulder.
     */
    private static void capture(ServerPlayer player, ManasSkillInstance instance, GravityBoulderEntity boulder) {
        // A cancelled pre-grief event at the boulder's position skips the whole tick.
        if (((TensuraSkillEvents.SkillGriefEvent) TensuraSkillEvents.SKILL_GRIEF_PRE.invoker())
                .grief(instance, player.serverLevel(), player, boulder.getX(), boulder.getY(), boulder.getZ()).isFalse()) return;
        int maximum = instance.isMastered(player) ? WaterStyleConfig.VALUES.boulder.maxBlocksMastered.get()
                : WaterStyleConfig.VALUES.boulder.maxBlocks.get();
        // The mass cap depends on mastery, and once it is reached, later ticks return here at
        // once.
        if (boulder.mass() >= maximum) return;
        int startingMass = boulder.mass();
        double radius = boulder.radius();
        BlockPos center = boulder.captureAnchor();
        List<GravityCapturePlan.Offset> offsets = GravityCapturePlan.offsets(radius);
        int total = offsets.size();
        // At most terrainChecksPerTick positions are examined per tick, and skipped ones count
        // too: with a budget of 64 and 500 offsets, a full scan takes 8 ticks. The index lives on
        // the boulder, so the scan resumes where it stopped.
        for (int cursor = 0, budget = WaterStyleConfig.VALUES.boulder.terrainChecksPerTick.get();
             cursor++ < budget && boulder.mass() < maximum && boulder.captureCursor() < total;) {
            GravityCapturePlan.Offset offset = offsets.get(boulder.captureCursor());
            // The cursor advances before the checks, so a skipped or refused position is never
            // revisited.
            boulder.captureCursor(boulder.captureCursor() + 1);
            BlockPos pos = center.offset(offset.x(), offset.y(), offset.z());
            BlockState state = player.serverLevel().getBlockState(pos);
            // Positions that may not be modified or that carry the excluded tag are passed over
            // but still use up budget.
            if (!ProgressiveTerrainOperations.mayModify(player.serverLevel(), pos, state)
                    || state.is(MisariaTags.PLANETARY_DEVASTATION_EXCLUDED_BLOCKS)) continue;
            // Capture effects play only for blocks actually taken, running from the block centre
            // to the matching offset around the boulder's current position.
            if (boulder.capture(player.serverLevel(), pos, state)) GravityBoulderVfx.capture(player.serverLevel(), Vec3.atCenterOf(pos),
                    boulder.position().add(offset.x(), offset.y(), offset.z()), state);
        }
        // The layout is re-synced and the post-grief event fired only when this tick changed the
        // mass.
        if (boulder.mass() != startingMass) {
            boulder.syncVisualLayout();
            ((TensuraSkillEvents.SkillGriefEvent) TensuraSkillEvents.SKILL_GRIEF_POS.invoker())
                    .grief(instance, player.serverLevel(), player, boulder.getX(), boulder.getY(), boulder.getZ());
        }
    }

    /**
     * Returns true only after every check passes and the boulder is sent off; the events use this
     * result to cancel the click.
     */
    public static boolean launch(ServerPlayer player) {
        GravityBoulderEntity boulder = active(player);
        if (boulder == null || boulder.launched() || boulder.mass() <= 0) return false;
        // 144 is 12 squared, so the owner must be within 12 blocks of the boulder.
        if (!player.getUUID().equals(boulder.ownerId()) || player.distanceToSqr(boulder) > 144.0D) return false;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElse(null);
        if (instance == null || instance.onCoolDown(0)) return false;
        double cost = WaterStyleConfig.VALUES.boulder.cost.get();
        double magicules = TensuraEnergyAccess.getMagicule(player);
        // With too few magicules there is no launch and nothing is charged; otherwise the full
        // cost is deducted.
        if (magicules < cost) return false;
        TensuraEnergyAccess.setMagicule(player, magicules - cost);
        double speed = instance.isMastered(player) ? WaterStyleConfig.VALUES.boulder.launchSpeedMastered.get()
                : WaterStyleConfig.VALUES.boulder.launchSpeed.get();
        boulder.launch(player.getLookAngle().normalize().scale(speed));
        // Marks the hold so that further held ticks do nothing until release.
        player.getPersistentData().putBoolean(LAUNCHED_DURING_HOLD, true);
        instance.addMasteryPoint(player);
        instance.setCoolDown(instance.isMastered(player) ? WaterStyleConfig.VALUES.boulder.cooldownMastered.get()
                : WaterStyleConfig.VALUES.boulder.cooldown.get(), 0);
        instance.markDirty();
        // The launched boulder leaves the session, so active no longer returns it and the next
        // hold can spawn a fresh one.
        ACTIVE.remove(player.getUUID());
        player.getPersistentData().remove(ACTIVE_NONCE);
        // A null player argument makes the sound play for everyone nearby, the caster included.
        player.level().playSound(null, player.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.2F, 0.65F);
        return true;
    }

    /**
     * Ends the session. An unlaunched boulder goes through restoreAndDiscard rather than the drop
     * used on release.
     */
    public static void clearOwner(ServerPlayer player) {
        GravityBoulderEntity boulder = active(player);
        if (boulder != null && !boulder.launched()) boulder.restoreAndDiscard();
        ACTIVE.remove(player.getUUID());
        player.getPersistentData().remove(ACTIVE_NONCE);
        // The launch flag is cleared only when the player still has the skill.
        SkillAPI.getSkillsFrom(player).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).ifPresent(instance -> {
            player.getPersistentData().remove(LAUNCHED_DURING_HOLD);
            instance.markDirty();
        });
        GravityBoulderNetwork.clear(player.getUUID());
    }

    /**
     * Picks the capture centre: the block hit by the look ray within captureRange, or else the
     * first non-air block below the ray's end.
     */
    private static BlockPos groundAnchor(ServerPlayer player) {
        double range = WaterStyleConfig.VALUES.boulder.captureRange.get();
        HitResult hit = player.pick(range, 0.0F, false);
        BlockPos start = BlockPos.containing(hit.getLocation());
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult block) start = block.getBlockPos();
        // Walks down ceil(range) + 1 positions, so a range of 6.5 checks depths 0 to 7.
        for (int depth = 0; depth <= Math.ceil(range); depth++) {
            BlockPos pos = start.below(depth);
            if (!player.serverLevel().getBlockState(pos).isAir()) return pos;
        }
        // If that column holds only air, the block under the player's feet is used.
        return player.blockPosition().below();
    }
    /**
     * Rebinds a boulder to its owner's session, but only if the owner is online, the owner's
     * stored nonce matches, and this boulder wins the tie-break below.
     */
    public static boolean recoverActive(GravityBoulderEntity boulder) {
        UUID owner = boulder.ownerId();
        if (!(boulder.level() instanceof ServerLevel level)) return false;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player == null || player.getPersistentData().getLong(ACTIVE_NONCE) != boulder.sessionNonce()) return false;
        // Of several boulders sharing this session, only the one with the lowest UUID is kept.
        GravityBoulderEntity canonical = null;
        for (var entity : level.getAllEntities()) if (entity instanceof GravityBoulderEntity other
                && !other.isRemoved() && !other.launched() && owner.equals(other.ownerId())
                && other.sessionNonce() == boulder.sessionNonce()
                && (canonical == null || other.getUUID().compareTo(canonical.getUUID()) < 0)) canonical = other;
        // A boulder that loses the tie-break is not registered and gets false.
        if (canonical != boulder) return false;
        ACTIVE.put(owner, new BoulderSession(boulder.getUUID(), boulder.sessionNonce()));
        return true;
    }
    /**
     * True only for the player's own unlaunched session boulder within 12 blocks; the attack event
     * uses this to turn a hit on the boulder into a launch.
     */
    public static boolean isHeldBy(ServerPlayer player, Entity target) {
        GravityBoulderEntity active = active(player);
        return active != null && active == target && !active.launched() && active.ownerId().equals(player.getUUID()) && player.distanceToSqr(active) <= 144.0D;
    }
    /**
     * Checks the channel entry first, and accepts it only if that entity still exists, is not
     * removed and carries the same nonce.
     */
    private static GravityBoulderEntity active(ServerPlayer player) {
        BoulderSession session = ACTIVE.get(player.getUUID());
        if (session != null && player.serverLevel().getEntity(session.entity()) instanceof GravityBoulderEntity boulder &&
                !boulder.isRemoved() && boulder.sessionNonce() == session.nonce()) return boulder;
        // A stale entry is dropped and the persistent nonce becomes the fallback, where 0 means
        // there is no session.
        ACTIVE.remove(player.getUUID());
        long expected = player.getPersistentData().getLong(ACTIVE_NONCE);
        if (expected == 0L) return null;
        GravityBoulderEntity recovered = null;
        // Scans every entity in the player's level for an unlaunched boulder of the player's with
        // that nonce, keeping the lowest UUID (the same rule as recoverActive), and re-registers
        // it.
        for (var entity : player.serverLevel().getAllEntities()) if (entity instanceof GravityBoulderEntity boulder
                && !boulder.launched() && boulder.ownerId().equals(player.getUUID())
                && !boulder.isRemoved() && boulder.sessionNonce() == expected
                && (recovered == null || boulder.getUUID().compareTo(recovered.getUUID()) < 0)) recovered = boulder;
        if (recovered != null) ACTIVE.put(player.getUUID(), new BoulderSession(recovered.getUUID(), expected));
        return recovered;
    }
    public static long activeNonce(ServerPlayer player) { var boulder = active(player); return boulder == null ? 0L : boulder.sessionNonce(); }

    /**
     * Works on either side: searches within 24 blocks of the player's box and returns the nonce of
     * the first unlaunched boulder the player owns, or 0 when there is none or no player.
     */
    public static long visibleHeldNonce(Player player) {
        if (player == null || player.level() == null) return 0L;
        for (GravityBoulderEntity boulder : player.level().getEntitiesOfClass(
                GravityBoulderEntity.class, player.getBoundingBox().inflate(24.0D))) {
            if (!boulder.launched() && !boulder.isRemoved() && player.getUUID().equals(boulder.ownerId())) {
                return boulder.sessionNonce();
            }
        }
        return 0L;
    }

    /**
     * Channel entry holding the boulder's entity UUID and the random nonce drawn when it spawned.
     */
    private record BoulderSession(UUID entity, long nonce) {}
}
