/*
 * Moves entities into and out of the void dimension and remembers where each came from.
 * recordEntry gives each owner-and-traveler pair its own grid cell, picks a collision-free spot
 * near the cell's center, and only then stores the traveler's origin in its persistent data.
 * returnFromVoid reads that origin back, or the overworld spawn if it is unusable, and teleports
 * there. Cell claims live in two static maps shared by all callers until clear empties them.
 */
package com.misaria.feature.voidstorage.runtime;

import com.misaria.feature.time.magic.TimeMagicRuntime;
import com.misaria.feature.voidstorage.world.VoidDimension;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VoidTravelRuntime {

    /**
     * Persistent-data keys: the guard holds the game time when the arrival guard expires, and the
     * RETURN_ keys hold the origin dimension id and coordinates.
     */
    private static final String TRANSFER_GUARD = "misaria_void_transfer_guard";
    private static final String RETURN_DIMENSION = "man_god_void_return_dimension";
    private static final String RETURN_X = "man_god_void_return_x";
    private static final String RETURN_Y = "man_god_void_return_y";
    private static final String RETURN_Z = "man_god_void_return_z";

    // Every admitted traveler lands at y=128 and each (owner,traveler) pair owns a
    // deterministic cell on the grid, claimed by hashed probing over the cell index space.
    private static final int VOID_CELL_Y = 128;
    /**
     * Cell centers sit 128 blocks apart on each axis.
     */
    private static final int CELL_SPACING = 128;
    /**
     * Each axis index takes 18 bits, so there are 262144 cells per side and a 36-bit combined
     * index.
     */
    private static final int CELL_GRID_BITS = 18;
    private static final int CELL_GRID_SIDE = 1 << CELL_GRID_BITS;
    private static final int CELL_SLOT_MASK = CELL_GRID_SIDE - 1;
    private static final long CELL_INDEX_MASK = (1L << (CELL_GRID_BITS * 2)) - 1L;
    /**
     * Checked first, so a pair that travels again reuses its cell.
     */
    private static final Map<RouteKey, CellSlot> CELLS_BY_ROUTE = new ConcurrentHashMap<>();
    /**
     * putIfAbsent on this reverse map decides which route owns a cell, so no two routes share one.
     */
    private static final Map<CellSlot, RouteKey> CELL_CLAIMS = new ConcurrentHashMap<>();

    /**
     * Returns the landing position, or null if called client-side, if voidLevel is not the void,
     * if the traveler is frozen, or if no free spot exists. The cell stays claimed even on null,
     * but the return point is stored only on success.
     */
    public static synchronized Vec3 recordEntry(Entity owner, Entity traveler,
                                                ResourceKey<Level> originDimension, Vec3 origin, ServerLevel voidLevel) {
        if (traveler.level().isClientSide || !VoidDimension.isVoid(voidLevel)
            || TimeMagicRuntime.isFrozen(traveler)) {
            return null;
        }

        RouteKey route = new RouteKey(owner.getUUID(), traveler.getUUID());
        CellSlot slot = CELLS_BY_ROUTE.computeIfAbsent(route, VoidTravelRuntime::claimCell);
        Vec3 destination = findCollisionSafePosition(voidLevel, traveler, slot.center());
        if (destination == null) {
            return null;
        }
        recordReturn(traveler, originDimension, origin);
        return destination;
    }

    public static void tickEntity(Entity entity) {
        if (entity != null && !entity.level().isClientSide) {
            long guardedUntil = entity.getPersistentData().getLong(TRANSFER_GUARD);
            // Zero means no guard. A guard marked at game time 1000 reads 1010 and is removed on
            // the first tick at or after 1010.
            if (guardedUntil > 0L && entity.level().getGameTime() >= guardedUntil) {
                entity.getPersistentData().remove(TRANSFER_GUARD);
            }
        }
    }

    public static void markArrivalGuard(Entity entity) {
        if (entity != null && !entity.level().isClientSide) {
            entity.getPersistentData().putLong(
                TRANSFER_GUARD, entity.level().getGameTime() + 10L
            );
        }
    }

    /**
     * Works only for an unfrozen, server-side entity inside the void.
     */
    public static boolean returnFromVoid(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)
            || !VoidDimension.isVoid(level)
            || TimeMagicRuntime.isFrozen(entity)) {
            return false;
        }
        return teleport(entity, recordedReturn(entity));
    }

    private static boolean teleport(Entity entity, Endpoint endpoint) {
        MinecraftServer server = entity.getServer();
        if (server == null) {
            return false;
        }

        ServerLevel level = server.getLevel(endpoint.dimension);
        if (level == null) {
            return false;
        }

        BlockPos pos = BlockPos.containing(endpoint.position);
        // A destination outside the border or build range makes teleport return false and leaves
        // the entity where it is.
        if (!level.getWorldBorder().isWithinBounds(pos)
            || pos.getY() < level.getMinBuildHeight()
            || pos.getY() >= level.getMaxBuildHeight()) {
            return false;
        }

        level.getChunk(pos);
        int originalId = entity.getId();
        if (entity instanceof ServerPlayer player) {
            player.teleportTo(
                level, endpoint.position.x, endpoint.position.y, endpoint.position.z,
                Set.of(), player.getYRot(), player.getXRot()
            );
        } else {
            entity.teleportTo(
                level, endpoint.position.x, endpoint.position.y, endpoint.position.z,
                Set.of(), entity.getYRot(), entity.getXRot()
            );
        }

        // Players stay the same object. Other entities are looked up by their old id in the target
        // level, and if none is found the method returns false even though teleportTo was called.
        Entity arrived = entity instanceof ServerPlayer ? entity : level.getEntity(originalId);
        if (arrived == null) {
            return false;
        }
        markArrivalGuard(arrived);
        level.playSound(
            null, endpoint.position.x, endpoint.position.y, endpoint.position.z,
            SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.65F, 1.15F
        );
        return true;
    }

    private static void recordReturn(Entity traveler, ResourceKey<Level> dimension, Vec3 position) {
        CompoundTag data = traveler.getPersistentData();
        data.putString(RETURN_DIMENSION, dimension.location().toString());
        data.putDouble(RETURN_X, position.x);
        data.putDouble(RETURN_Y, position.y);
        data.putDouble(RETURN_Z, position.z);
    }

    private static Endpoint recordedReturn(Entity entity) {
        MinecraftServer server = entity.getServer();
        CompoundTag data = entity.getPersistentData();
        ResourceLocation dimensionId = ResourceLocation.tryParse(data.getString(RETURN_DIMENSION));
        ServerLevel level = dimensionId != null && server != null
            ? server.getLevel(ResourceKey.create(Registries.DIMENSION, dimensionId))
            : null;

        // Tag type 99 matches any numeric tag, so all three coordinates must be stored as numbers.
        boolean coordinatesPresent = data.contains(RETURN_X, 99)
            && data.contains(RETURN_Y, 99)
            && data.contains(RETURN_Z, 99);
        if (level != null && coordinatesPresent) {
            Vec3 position = new Vec3(
                data.getDouble(RETURN_X), data.getDouble(RETURN_Y), data.getDouble(RETURN_Z)
            );
            BlockPos pos = BlockPos.containing(position);
            if (Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z)
                && level.getWorldBorder().isWithinBounds(pos)
                && pos.getY() >= level.getMinBuildHeight()
                && pos.getY() < level.getMaxBuildHeight()) {
                return new Endpoint(level.dimension(), position);
            }
        }

        // Without a server the entity's own level is used. The landing point is one block above
        // the bottom center of the shared spawn block.
        ServerLevel fallback = server == null ? (ServerLevel) entity.level() : server.overworld();
        return new Endpoint(
            fallback.dimension(),
            Vec3.atBottomCenterOf(fallback.getSharedSpawnPos()).add(0.0D, 1.0D, 0.0D)
        );
    }

    /**
     * Derives a start index and an odd stride from both UUIDs, then tries start, start+step,
     * start+2*step and so on, modulo 2^36. The first cell that is free, or already held by this
     * route, wins. An odd stride is coprime to 2^36, so all million attempts hit distinct cells.
     * Example: index 262147 splits into x = 3 and z = 1.
     */
    private static CellSlot claimCell(RouteKey route) {
        long hash = mix64(route.owner.getMostSignificantBits()
            ^ Long.rotateLeft(route.owner.getLeastSignificantBits(), 17)
            ^ Long.rotateLeft(route.traveler.getMostSignificantBits(), 31)
            ^ route.traveler.getLeastSignificantBits());
        long start = hash & CELL_INDEX_MASK;
        // Force the stride odd so it is coprime to the power-of-two index space.
        long step = (mix64(route.traveler.getMostSignificantBits()
            ^ Long.rotateLeft(route.traveler.getLeastSignificantBits(), 23)
            ^ route.owner.getLeastSignificantBits()) | 1L) & CELL_INDEX_MASK;
        if (step == 0L) {
            step = 1L;
        }
        for (int attempt = 0; attempt < 1_000_000; attempt++) {
            long candidate = (start + step * attempt) & CELL_INDEX_MASK;
            CellSlot slot = new CellSlot(
                (int) (candidate & CELL_SLOT_MASK),
                (int) ((candidate >>> CELL_GRID_BITS) & CELL_SLOT_MASK)
            );
            RouteKey existing = CELL_CLAIMS.putIfAbsent(slot, route);
            if (existing == null || existing.equals(route)) {
                return slot;
            }
        }
        throw new IllegalStateException("Unable to allocate an isolated Void cell");
    }

    /**
     * Xor-shift and multiply rounds spread every input bit across the output, so close UUID bits
     * give unrelated cell indices.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Tries the center, then the perimeters of square rings of radius 1 to 3, spaced 2 blocks
     * apart at a fixed y: 1, 8, 16 and 24 points. The traveler's current bounding box is shifted
     * to each point, and the first point with no collision is returned, else null.
     */
    private static Vec3 findCollisionSafePosition(ServerLevel level, Entity traveler, Vec3 center) {
        level.getChunk(BlockPos.containing(center));
        for (int ring = 0; ring <= 3; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    if (ring > 0 && Math.abs(x) != ring && Math.abs(z) != ring) {
                        continue;
                    }
                    Vec3 candidate = center.add(x * 2.0D, 0.0D, z * 2.0D);
                    if (level.noCollision(traveler, traveler.getBoundingBox().move(
                        candidate.subtract(traveler.position())))) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Later entries probe again from each route's start index.
     */
    public static synchronized void clear() {
        CELLS_BY_ROUTE.clear();
        CELL_CLAIMS.clear();
    }

    private VoidTravelRuntime() {}

    private record RouteKey(UUID owner, UUID traveler) {}
    private record CellSlot(int x, int z) {
        Vec3 center() {
            // Offsetting by 2^17 spreads cells on both sides of zero: x = 131072 gives minX 0 and
            // center x 8.5.
            long minX = (x - (1L << (CELL_GRID_BITS - 1))) * CELL_SPACING;
            long minZ = (z - (1L << (CELL_GRID_BITS - 1))) * CELL_SPACING;
            return new Vec3(minX + 8.0D + 0.5D, VOID_CELL_Y,
                minZ + 8.0D + 0.5D);
        }
    }
    private record Endpoint(ResourceKey<Level> dimension, Vec3 position) {}
}
