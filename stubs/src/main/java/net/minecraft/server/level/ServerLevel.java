// Stand-in for the game's ServerLevel: a server-side level with its server, players and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, 0L);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, server.getGameRules(), OVERWORLD.equals(dimension) ? -64 : 0, OVERWORLD.equals(dimension) ? 384 : 256);
        this.server = server;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(dataFolder(server, dimension), server.registryAccess());
    }

    private static Path dataFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        if (root == null) return null;
        // The Nether and the End also resolve under dimensions/minecraft/... here, while the game
        // keeps their data in the DIM-1 and DIM1 folders.
        if (OVERWORLD.equals(dimension)) return root.resolve("data");
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath()).resolve("data");
    }

    @Override public ServerLevel getLevel() { return this; }

    @Override public MinecraftServer getServer() { return server; }

    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public long getSeed() { return seed; }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }

    public float getSharedSpawnAngle() { return sharedSpawnAngle; }

    @Override protected BlockPos spawnPos() { return sharedSpawnPos; }

    @Override protected float spawnAngle() { return sharedSpawnAngle; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) { sharedSpawnPos = pos.immutable(); sharedSpawnAngle = angle; }

    /**
     * Only the world border is checked in this stub; the game also refuses blocks under spawn
     * protection.
     */
    @Override
    public boolean mayInteract(Player player, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }

    // Entities and players

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (predicate.test(p)) out.add(p);
        return out;
    }

    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> list = getPlayers(ServerPlayer::isAlive);
        return list.isEmpty() ? null : list.get(random.nextInt(list.size()));
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (!e.isRemoved() && e.getUUID().equals(uuid)) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return liveEntities(); }

    public void addNewPlayer(ServerPlayer player) { addPlayer(player); }

    public void addRespawnedPlayer(ServerPlayer player) { addPlayer(player); }

    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addPlayer(player); else addFreshEntity(entity);
    }

    private void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        addFreshEntity(player);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        sendEntitiesToClient();
        return true;
    }

    /**
     * The client connected in this level gets this level's other entities (same id, type and position) and loses those
     * gone here; as in the game, a new copy gets the entity's non-default synced data, and a known one what changed.
     */
    public void sendEntitiesToClient() {
        ServerPlayer connected = PacketDistributor.getLocalPlayer();
        if (connected == null || connected.level() != this || connected.connectedClient() == null) return;
        ClientLevel level = Minecraft.getInstance().level;
        for (Entity entity : liveEntities()) {
            if (entity instanceof Player) continue;
            Entity copy = level.getEntity(entity.getId());
            boolean fresh = copy == null;
            if (fresh && (copy = entity.getType().create(level)) == null) continue;
            copy.setId(entity.getId());
            copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            copy.setDeltaMovement(entity.getDeltaMovement());
            List<SynchedEntityData.DataValue<?>> changed = entity.getEntityData().packDirty();
            List<SynchedEntityData.DataValue<?>> data = fresh ? entity.getEntityData().getNonDefaultValues() : changed;
            if (data != null && !data.isEmpty()) copy.getEntityData().assignValues(data);
            if (fresh) level.addEntity(copy);
        }
        for (Entity copy : level.entitiesForRendering()) if (!(copy instanceof Player) && getEntity(copy.getId()) == null) copy.discard();
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntityFromList(player);
    }

    // Particles (sent to all: a no-op on this stand-in, the count is what the game would report as sent)

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                        double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z,
                                                            int count, double xDist, double yDist, double zDist, double speed) {
        // Sent to the player when it is in this level and within 32 blocks (512 with longDistance).
        if (player.level() != this || player.distanceToSqr(x, y, z) > (longDistance ? 512 * 512 : 32 * 32)) return false;
        player.getReceivedParticles().add(particle);
        ClientLevel client = player.connectedClient() == null ? null : Minecraft.getInstance().level;
        // The client spawns them as the game's does: a count of 0 is one particle moving by the spread times
        // the speed; otherwise that many, scattered by the spread.
        if (client != null && count == 0) client.addParticle(particle, longDistance, x, y, z, xDist * speed, yDist * speed, zDist * speed);
        for (int i = 0; client != null && i < count; i++) {
            client.addParticle(particle, longDistance,
                    x + random.nextGaussian() * xDist, y + random.nextGaussian() * yDist, z + random.nextGaussian() * zDist,
                    random.nextGaussian() * speed, random.nextGaussian() * speed, random.nextGaussian() * speed);
        }
        return true;
    }

    // Ticking (driven by the server)

    /** One tick: advances time, ticks every live entity between its tick events, then drops removed ones. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Weather, chunks and block and fluid ticks are not advanced here; the game's level tick
        // runs them besides time and entities.
        tickTime();
        for (Entity entity : liveEntities()) {
            if (entity.isRemoved() || entity.level() != this
                    || NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
        sendEntitiesToClient();
    }

    /**
     * Only the dimension's saved data is written here; the game's level save also writes chunks
     * and entities.
     */
    public void save() { dataStorage.save(); }
}
