/*
 * Keeps a short-lived "soul" record for each dying living entity in a shared map keyed by UUID,
 * then lets a caster see nearby souls as particles and bring back the one nearest their gaze,
 * paying magicule scaled by the dead entity's former EP. Recording adds entries, while showing and
 * resurrecting first prune records older than the longest configured window and trim to the record
 * limit, oldest first. A resurrection removes the soul before charging the caster, then respawns a
 * player at the death point or rebuilds a non-player from its cleaned snapshot. Any failure after
 * the charge puts the soul back and restores the caster's energy.
 */
package com.misaria.shared.soul;

import com.misaria.feature.konosuba.KonosubaEntityClassification;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.registry.MisariaParticles;
import com.misaria.shared.inventory.ResurrectionInventorySafety;
import com.misaria.shared.inventory.SyntheticBodySafety;
import com.misaria.shared.progression.EpQueries;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SoulRegistry {
    /**
     * Persistent-data flag written on bodies revived without the goddess and read back by
     * suppressRewards.
     */
    private static final String NO_REWARDS = "misaria_priest_revived_no_rewards";
    /**
     * One record per UUID, so a later death of the same entity replaces the earlier record;
     * removals elsewhere pass the record too, so only the exact record that was looked at is
     * dropped.
     */
    private static final Map<UUID, Soul> SOULS = new ConcurrentHashMap<>();

    private SoulRegistry() {}

    /**
     * NO_SOUL covers no candidate, a body that is alive again, or a record another call already
     * took; FAILED means the charge was refunded.
     */
    public enum Result { SUCCESS, NO_SOUL, NO_ENERGY, FAILED }

    public static void record(LivingEntity entity) {
        if (SyntheticBodySafety.isSynthetic(entity)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        int limit = (int) KonosubaConfig.VALUES.priest.soulRecordLimit.get();
        // A limit of zero or less turns recording off and also drops any older record for this
        // UUID.
        if (limit <= 0) { SOULS.remove(entity.getUUID()); return; }

        // Players are revived through respawn, so only non-players keep a snapshot.
        CompoundTag data = new CompoundTag();
        if (!(entity instanceof ServerPlayer)) {
            entity.saveWithoutId(data);
            // An oversized snapshot is not kept, and the older record is removed so a stale body
            // cannot be revived in its place.
            if (data.sizeInBytes() > (int) KonosubaConfig.VALUES.priest.soulSnapshotByteLimit.get()) {
                SOULS.remove(entity.getUUID());
                return;
            }
        }
        // The EP at death is the base that later costs are multiplied by, and the death tick is in
        // server ticks.
        SOULS.put(entity.getUUID(), new Soul(
                entity.getUUID(), level.dimension(), entity.position(),
                level.getServer().getTickCount(), EpQueries.maximum(entity), data,
                entity.getType(), entity instanceof ServerPlayer,
                KonosubaEntityClassification.isBoss(entity)));
        prune(level.getServer());
    }

    public static void showVisibleSouls(ServerPlayer caster, boolean divine,
                                        boolean advanced) {
        MinecraftServer server = caster.server;
        prune(server);
        // Windows are in seconds and compared as ticks, so a 60 second window keeps souls that
        // died within 1200 ticks.
        int window = windowSeconds(divine, advanced);
        long now = server.getTickCount();
        // Souls must be in the caster's dimension and within 32 blocks (1024 is 32 squared), and
        // players and bosses only show in divine mode.
        SOULS.values().stream()
                .filter(soul -> now - soul.deathTick <= window * 20L)
                .filter(soul -> divine || (!soul.player && !soul.boss))
                .filter(soul -> soul.dimension.equals(caster.level().dimension()))
                .filter(soul -> bodyIsDeparted(server, soul))
                .filter(soul -> soul.position.distanceToSqr(caster.position()) <= 1024.0)
                .forEach(soul -> {
                    double y = soul.position.y + 1.0;
                    double cost = soul.formerEp * (divine
                            ? (double) KonosubaConfig.VALUES.priest.goddessResurrectionCost.get()
                            : (double) KonosubaConfig.VALUES.priest.resurrectionCost.get());
                    // Example: former EP 1000 with a cost factor of 0.5 needs 500 magicule, so a
                    // caster holding 400 sees the unaffordable marker.
                    SimpleParticleType marker = TensuraEnergyAccess.getMagicule(caster) >= cost
                            ? MisariaParticles.SOUL_AFFORDABLE.get()
                            : MisariaParticles.SOUL_UNAFFORDABLE.get();
                    // Sent only to the caster, with forced visibility.
                    caster.serverLevel().sendParticles(
                            caster, marker, true,
                            soul.position.x, y, soul.position.z, 3, 0.2, 0.3, 0.2, 0.015);
                });
    }

    public static Result resurrectClosest(ServerPlayer caster, boolean divine,
                                          boolean advanced) {
        MinecraftServer server = caster.server;
        prune(server);
        int window = windowSeconds(divine, advanced);
        Soul soul = closestSoul(caster, divine, window);
        // closestSoul returns null when nothing passes its filters.
        if (soul == null || soul.position.distanceToSqr(caster.position()) > 1024.0) {
            return Result.NO_SOUL;
        }
        // A soul whose body has been found alive again is discarded rather than charged for.
        if (!bodyIsDeparted(server, soul)) {
            SOULS.remove(soul.id, soul);
            return Result.NO_SOUL;
        }
        double cost = soul.formerEp * (divine
                ? (double) KonosubaConfig.VALUES.priest.goddessResurrectionCost.get()
                : (double) KonosubaConfig.VALUES.priest.resurrectionCost.get());
        double previousCasterEnergy = TensuraEnergyAccess.getMagicule(caster);
        if (previousCasterEnergy < cost) return Result.NO_ENERGY;

        // Reserve and remove the soul before energy transfer, preventing duplicate
        // resurrection under competing commands.
        if (!SOULS.remove(soul.id, soul)) return Result.NO_SOUL;
        // The cost is charged here, before any revival is attempted, so every later failure must
        // go through rollback.
        TensuraEnergyAccess.setMagicule(caster, previousCasterEnergy - cost);

        ServerLevel level = server.getLevel(soul.dimension);
        // An unloaded or missing dimension counts as a failure and is refunded.
        if (level == null) return rollback(caster, soul, previousCasterEnergy);
        LivingEntity living = soul.player ? revivePlayer(server, level, soul)
                : reviveEntity(level, soul, divine);
        if (living == null) return rollback(caster, soul, previousCasterEnergy);

        // These resets apply to whichever body either revive path returned.
        living.deathTime = 0;
        living.setHealth(living.getMaxHealth());
        if (divine) {
            // Divine revival sets magicule and aura to half of their maximums, whatever they were
            // before.
            TensuraEnergyAccess.setMagicule(living, EnergyHelper.getMaxMagicule(living) * 0.5D);
            TensuraEnergyAccess.setAura(living, EnergyHelper.getMaxAura(living) * 0.5D);
        }
        level.sendParticles(ParticleTypes.END_ROD, soul.position.x, soul.position.y + 1.0,
                soul.position.z, 70, 1.0, 1.5, 1.0, 0.08);
        level.playSound(null, soul.position.x, soul.position.y, soul.position.z,
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.4f, 0.9f);
        return Result.SUCCESS;
    }

    public static boolean suppressRewards(LivingEntity living) {
        return living.getPersistentData().getBoolean(NO_REWARDS);
    }

    public static void invalidate(UUID entityId) {
        if (entityId != null) SOULS.remove(entityId);
    }

    public static void clearAll() {
        SOULS.clear();
    }

    private static Soul closestSoul(ServerPlayer caster, boolean divine, int window) {
        MinecraftServer server = caster.server;
        // A point 20 blocks ahead along the view line, used to favour souls further out in front.
        Vec3 fieldAnchor = caster.position().add(caster.getLookAngle().scale(20.0));
        return SOULS.values().stream()
                .filter(soul -> server.getTickCount() - soul.deathTick <= window * 20L)
                .filter(soul -> divine || (!soul.player && !soul.boss))
                .filter(soul -> soul.dimension.equals(caster.level().dimension()))
                .filter(soul -> soul.position.distanceToSqr(caster.position()) <= 1024.0)
                .filter(soul -> caster.serverLevel().isLoaded(BlockPos.containing(soul.position)))
                .filter(soul -> bodyIsDeparted(server, soul))
                .min(Comparator.comparingDouble(soul -> {
                    // Example: a soul 10 blocks straight ahead scores 0 plus 0.05 times 100, which
                    // is 5, while one 10 blocks straight behind scores 400 plus 0.05 times 900,
                    // which is 445; the lowest score wins.
                    double range = Math.min(20.0, caster.position().distanceTo(soul.position));
                    Vec3 look = caster.position().add(caster.getLookAngle().scale(range));
                    return soul.position.distanceToSqr(look)
                            + soul.position.distanceToSqr(fieldAnchor) * 0.05;
                })).orElse(null);
    }

    private static LivingEntity revivePlayer(MinecraftServer server, ServerLevel level,
                                             Soul soul) {
        ServerPlayer existing = server.getPlayerList().getPlayer(soul.id);
        // Offline players and players who are fully alive give null, so the caller refunds the
        // caster.
        if (existing == null || existing.isAlive()
                && !existing.isDeadOrDying() && existing.deathTime <= 0) return null;
        // Rotation is read before respawn, because respawn hands back a separate player object
        // that is used from here on.
        float yaw = existing.getYRot();
        float pitch = existing.getXRot();
        ServerPlayer revived = server.getPlayerList().respawn(
                existing, true, Entity.RemovalReason.KILLED);
        if (revived == null) return null;
        // The respawned player is moved back to the death point in the soul's dimension.
        revived.teleportTo(level, soul.position.x, soul.position.y,
                soul.position.z, yaw, pitch);
        revived.deathTime = 0;
        revived.setPose(Pose.STANDING);
        revived.setHealth(revived.getMaxHealth());
        return revived;
    }

    private static LivingEntity reviveEntity(ServerLevel level, Soul soul, boolean divine) {
        // A fresh instance of the recorded type is built; a type that is not living gives null and
        // a refund.
        Entity created = soul.type.create(level);
        if (!(created instanceof LivingEntity living)) return null;

        // The copy leaves the stored snapshot untouched, so rollback can put back the record
        // exactly as it was.
        CompoundTag data = soul.entityData.copy();
        sanitizeDeathState(data);
        living.load(data);
        // If the restored inventory cannot be cleared, the half-built entity is discarded and the
        // caster is refunded.
        if (!ResurrectionInventorySafety.clearRestoredInventory(living)) {
            living.discard();
            return null;
        }
        // The loaded data carries the dead entity's UUID; the revived body gets a new one.
        living.setUUID(UUID.randomUUID());
        living.setPos(soul.position);
        living.setPose(Pose.STANDING);
        living.deathTime = 0;
        living.hurtTime = 0;
        // Twenty ticks, one second, of protection right after revival.
        living.invulnerableTime = 20;
        living.setDeltaMovement(Vec3.ZERO);
        living.setHealth(living.getMaxHealth());
        if (living instanceof Mob mob) {
            mob.setTarget(null);
            mob.setNoActionTime(0);
        }
        // Only non-divine revivals are marked, so suppressRewards reports true only for them.
        if (!divine) {
            living.getPersistentData().putBoolean(NO_REWARDS, true);
            IExistence existence = TensuraStorages.getExistenceFrom(living);
            // A body revived without the goddess drops no EP when killed again.
            existence.setSkippingEPDrop(true);
            existence.markDirty();
        }
        // If the level refuses the entity, null makes the caller refund the caster.
        return level.addFreshEntity(living) ? living : null;
    }

    private static void sanitizeDeathState(CompoundTag data) {
        // Health is set above zero so the loaded entity is not dead, and it is raised to maximum
        // after loading.
        data.putFloat("Health", 1.0f);
        data.putShort("DeathTime", (short) 0);
        data.putShort("HurtTime", (short) 0);
        data.putInt("HurtByTimestamp", 0);
        data.putFloat("FallDistance", 0.0f);
        data.putString("Pose", "standing");
        // Riders and stored items are dropped so revival cannot duplicate them.
        data.remove("Passengers");
        // Removing a key that the snapshot does not have does nothing, so one list covers many
        // entity types.
        for (String key : List.of("HandItems", "ArmorItems", "Inventory", "Items",
                "EnderItems", "SaddleItem", "ArmorItem", "DecorItem",
                "body_armor_item", "saddle")) {
            data.remove(key);
        }
    }

    private static int windowSeconds(boolean divine, boolean advanced) {
        // Picks one of four configured windows: divine or not first, then mastered or not.
        return divine
                ? advanced ? (int) KonosubaConfig.VALUES.priest.goddessWindowMastered.get()
                           : (int) KonosubaConfig.VALUES.priest.goddessWindow.get()
                : advanced ? (int) KonosubaConfig.VALUES.priest.resurrectionWindowMastered.get()
                           : (int) KonosubaConfig.VALUES.priest.resurrectionWindow.get();
    }

    private static boolean bodyIsDeparted(MinecraftServer server, Soul soul) {
        if (!soul.player) {
            // Non-players count as departed unless a living, not-dying entity with the same UUID
            // exists in any loaded level.
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(soul.id) instanceof LivingEntity existing
                        && existing.isAlive() && !existing.isDeadOrDying()) return false;
            }
            return true;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(soul.id);
        // Offline players count as departed here, although revivePlayer then fails and the caster
        // is refunded.
        return player == null || !player.isAlive() || player.isDeadOrDying() || player.deathTime > 0;
    }

    private static void prune(MinecraftServer server) {
        // Pruning uses the longest of the four windows, so a soul stays as long as any mode could
        // still reach it; windows of 30, 60, 90 and 120 seconds keep souls for 2400 ticks.
        int maxSeconds = Math.max(Math.max(
                (int) KonosubaConfig.VALUES.priest.goddessWindow.get(),
                (int) KonosubaConfig.VALUES.priest.goddessWindowMastered.get()),
                Math.max((int) KonosubaConfig.VALUES.priest.resurrectionWindow.get(),
                        (int) KonosubaConfig.VALUES.priest.resurrectionWindowMastered.get()));
        long oldest = server.getTickCount() - maxSeconds * 20L;
        SOULS.values().removeIf(soul -> soul.deathTick < oldest);
        trimToRecordLimit();
    }

    private static void trimToRecordLimit() {
        int limit = (int) KonosubaConfig.VALUES.priest.soulRecordLimit.get();
        if (limit <= 0) {
            SOULS.clear();
            return;
        }
        // Example: a limit of 100 with 103 records removes the 3 with the earliest death ticks.
        int remove = SOULS.size() - limit;
        if (remove <= 0) return;
        SOULS.values().stream()
                .sorted(Comparator.comparingLong(Soul::deathTick))
                .limit(remove)
                .toList()
                .forEach(soul -> SOULS.remove(soul.id, soul));
    }

    private static Result rollback(ServerPlayer caster, Soul soul,
                                   double previousCasterEnergy) {
        // putIfAbsent keeps any newer record for the same UUID made in the meantime, and the trim
        // keeps the map within the limit.
        SOULS.putIfAbsent(soul.id, soul);
        trimToRecordLimit();
        // The caster's magicule goes back to its value before the charge, not the current value
        // plus the cost.
        TensuraEnergyAccess.setMagicule(caster, previousCasterEnergy);
        return Result.FAILED;
    }

    /**
     * A snapshot taken at death; entityData stays empty for players, who are brought back by
     * respawn.
     */
    private record Soul(UUID id, ResourceKey<Level> dimension, Vec3 position, long deathTick,
                        double formerEp, CompoundTag entityData, EntityType<?> type,
                        boolean player, boolean boss) {}
}
