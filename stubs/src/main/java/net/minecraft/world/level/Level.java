// Stand-in for the game's Level: a dimension with its entities, block states, time and random.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules;
    private final int minBuildHeight;
    private final int height;
    private DamageSources damageSources;
    private boolean hardcore;
    private boolean raining;
    private boolean thundering;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        // Build range comes from the dimension key alone here, not from a dimension type as in the
        // game: the overworld spans -64 to 320, every other key 0 to 256.
        this(dimension, isClientSide, new GameRules(), OVERWORLD.equals(dimension) ? -64 : 0, OVERWORLD.equals(dimension) ? 384 : 256);
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, GameRules gameRules, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.gameRules = gameRules;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    public RandomSource getRandom() { return random; }

    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.global(); }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public GameRules getGameRules() { return gameRules; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public boolean isHardcore() { return hardcore; }

    public void setHardcore(boolean hardcore) { this.hardcore = hardcore; }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    public void setWeather(boolean raining, boolean thundering) { this.raining = raining; this.thundering = thundering; }

    protected BlockPos spawnPos() { return BlockPos.ZERO; }

    protected float spawnAngle() { return 0.0F; }

    /** A live view of this level's world-wide data. */
    public LevelData getLevelData() {
        Level level = this;
        return new LevelData() {
            @Override public BlockPos getSpawnPos() { return level.spawnPos(); }
            @Override public float getSpawnAngle() { return level.spawnAngle(); }
            @Override public long getGameTime() { return level.getGameTime(); }
            @Override public long getDayTime() { return level.getDayTime(); }
            @Override public boolean isHardcore() { return level.isHardcore(); }
            @Override public boolean isRaining() { return level.isRaining(); }
            @Override public boolean isThundering() { return level.isThundering(); }
            @Override public GameRules getGameRules() { return level.getGameRules(); }
        };
    }

    // Time

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { dayTime = time; }

    public void setGameTime(long time) { gameTime = time; }

    /**
     * Day here is the first 12000 ticks of each 24000-tick cycle (30000 is day, 37000 night),
     * where the game goes by sky darkness and gives fixed-time dimensions no day.
     */
    public boolean isDay() { return Math.floorMod(dayTime, 24000L) < 12000L; }

    public boolean isNight() { return !isDay(); }

    /** Advances game time by one tick, and day time if the daylight cycle runs. */
    public void tickTime() {
        gameTime++;
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }

    // Build height and loading

    public int getMinBuildHeight() { return minBuildHeight; }

    public int getHeight() { return height; }

    public int getMaxBuildHeight() { return minBuildHeight + height; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    /**
     * Every in-bounds position counts as loaded here; the game asks its chunk source whether the
     * chunk is present.
     */
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

    public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * A new chunk object is built on each call, unlike the game, which hands back its loaded
     * chunk.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Positions outside build height read as plain air here, not the void air the game
        // returns.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return blockStates.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /**
     * Flags are ignored: no neighbour updates, block callbacks or client sync, and any state
     * change drops the block entity even if the block stays, unlike the game.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (state.isAir()) blockStates.remove(key); else blockStates.put(key, state);
        BlockEntity removed = blockEntities.remove(key);
        if (removed != null) removed.setRemoved();
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * Always leaves air here, and isMoving is ignored; the game leaves the position's fluid
     * behind, so a waterlogged block becomes water.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }

    /**
     * Always leaves air here, with no break particles or sound; the game puts the fluid's block in
     * its place.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Map of every non-air block state in this level (a view for drivers and tests). */
    public Map<BlockPos, BlockState> blockStates() { return java.util.Collections.unmodifiableMap(blockStates); }

    // Collision and ray casts

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    /**
     * Only block collision shapes are checked here; the game's test also counts entity collisions
     * and the world border.
     */
    public boolean noCollision(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY), z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.ceil(box.maxX), y1 = (int) Math.ceil(box.maxY), z1 = (int) Math.ceil(box.maxZ);
        for (Map.Entry<BlockPos, BlockState> e : blockStates.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() < x0 || p.getX() >= x1 || p.getY() < y0 || p.getY() >= y1 || p.getZ() < z0 || p.getZ() >= z1) continue;
            for (AABB shape : e.getValue().getCollisionShape(this, p).toAabbs()) {
                if (shape.move(p).intersects(box)) return false;
            }
        }
        return true;
    }

    /** The part of the movement the box can make before block collision shapes stop it, axis by axis (y, x, z) as the game does. */
    public Vec3 collide(AABB box, Vec3 movement) {
        AABB reach = box.expandTowards(movement);
        int x0 = (int) Math.floor(reach.minX), y0 = (int) Math.floor(reach.minY), z0 = (int) Math.floor(reach.minZ);
        int x1 = (int) Math.floor(reach.maxX), y1 = (int) Math.floor(reach.maxY), z1 = (int) Math.floor(reach.maxZ);
        List<BlockPos> near = new ArrayList<>();
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) <= blockStates.size()) {
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) near.add(new BlockPos(x, y, z));
        } else {
            for (BlockPos p : blockStates.keySet()) {
                if (p.getX() >= x0 && p.getX() <= x1 && p.getY() >= y0 && p.getY() <= y1 && p.getZ() >= z0 && p.getZ() <= z1) near.add(p);
            }
        }
        List<AABB> shapes = new ArrayList<>();
        for (BlockPos p : near) {
            BlockState state = blockStates.get(p);
            if (state != null) for (AABB shape : state.getCollisionShape(this, p).toAabbs()) shapes.add(shape.move(p));
        }
        double dy = clipAxis(shapes, box, Direction.Axis.Y, movement.y);
        box = box.move(0, dy, 0);
        double dx = clipAxis(shapes, box, Direction.Axis.X, movement.x);
        box = box.move(dx, 0, 0);
        return new Vec3(dx, dy, clipAxis(shapes, box, Direction.Axis.Z, movement.z));
    }

    private static double clipAxis(List<AABB> shapes, AABB box, Direction.Axis axis, double distance) {
        for (AABB shape : shapes) {
            boolean overlaps = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis && (shape.max(other) <= box.min(other) + 1.0E-7 || shape.min(other) >= box.max(other) - 1.0E-7)) overlaps = false;
            }
            if (!overlaps) continue;
            if (distance > 0 && shape.min(axis) >= box.max(axis) - 1.0E-7) distance = Math.min(distance, shape.min(axis) - box.max(axis));
            else if (distance < 0 && shape.max(axis) <= box.min(axis) + 1.0E-7) distance = Math.max(distance, shape.max(axis) - box.min(axis));
        }
        return distance;
    }

    /** Walks the ray from the context's start to its end block by block and stops at the first block it hits. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Sampled every eighth of a block (a 2-block ray gives 16 steps), not walked cell by cell
        // as in the game, so a ray clipping only a block's corner can miss it.
        int steps = Math.max(1, (int) Math.ceil(length * 8));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.lerp(to, (double) i / steps);
            BlockPos pos = BlockPos.containing(point);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = getBlockState(pos);
            // Any non-empty fluid stops the ray as a full cube here, whatever the Fluid mode, so
            // SOURCE_ONLY and WATER act like ANY, unlike the game, which clips against the fluid's
            // own shape.
            boolean fluidStop = context.fluid() != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty();
            if (!context.stopsAt(state) && !fluidStop) continue;
            for (AABB shape : (fluidStop ? net.minecraft.world.phys.shapes.Shapes.block() : state.getShape(this, pos)).toAabbs()) {
                AABB box = shape.move(pos);
                if (box.contains(from)) return new BlockHitResult(from, facing(delta.reverse()), pos, true);
                var hit = box.clip(from, to);
                if (hit.isPresent()) return new BlockHitResult(hit.get(), faceOf(box, hit.get(), delta), pos, false);
            }
        }
        return BlockHitResult.miss(to, facing(delta.reverse()), BlockPos.containing(to));
    }

    private static Direction facing(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az) return v.x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return v.y > 0 ? Direction.UP : Direction.DOWN;
        return v.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static Direction faceOf(AABB box, Vec3 at, Vec3 delta) {
        double eps = 1.0E-7;
        if (Math.abs(at.x - box.minX) < eps && delta.x > 0) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < eps && delta.x < 0) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < eps && delta.y > 0) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < eps && delta.y < 0) return Direction.UP;
        if (Math.abs(at.z - box.minZ) < eps && delta.z > 0) return Direction.NORTH;
        return Direction.SOUTH;
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** Takes an entity out of this level's list (used when it is removed or changes dimension). */
    public void removeEntityFromList(Entity entity) { entities.remove(entity); }

    /** Drops removed entities from the list. */
    public void purgeRemovedEntities() { entities.removeIf(Entity::isRemoved); }

    protected List<Entity> liveEntities() {
        List<Entity> out = new ArrayList<>(entities.size());
        for (Entity e : entities) if (!e.isRemoved()) out.add(e);
        return out;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (!e.isRemoved() && e.getId() == id) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(java.util.UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    // Explosions, sounds, particles

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, interaction);
        explosion.explode();
        return explosion;
    }

    /**
     * Sound, particle and entity-event calls do nothing here; in the game the server and client
     * levels send or show them.
     */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {}

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {}

    public void broadcastEntityEvent(Entity entity, byte event) {}

    @Override public void close() {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, BLOW, TRIGGER }
}
