// Stand-in for the game's MinecraftServer: holds the levels, the player list, the tick count and the world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor, AutoCloseable {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final Path worldFolder;
    private final boolean dedicated;
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private PlayerList playerList;
    private Thread serverThread;
    private boolean running = true;
    private int tickCount;

    /** worldFolder may be null for a server kept in memory only. */
    public MinecraftServer(Path worldFolder, boolean dedicated) {
        this.worldFolder = worldFolder;
        this.dedicated = dedicated;
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
    }

    // Levels

    /** Creates (if missing) and returns the level of the given dimension. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    // State

    public PlayerList getPlayerList() { return playerList; }

    public void setPlayerList(PlayerList playerList) { this.playerList = playerList; }

    public int getTickCount() { return tickCount; }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder == null ? null : worldFolder.resolve(resource.getId()).normalize();
    }

    public Path getServerDirectory() { return worldFolder == null ? Path.of(".") : worldFolder.toAbsolutePath().getParent(); }

    public RegistryAccess registryAccess() { return RegistryAccess.global(); }

    public GameRules getGameRules() { return gameRules; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public boolean isDedicatedServer() { return dedicated; }

    public boolean isSingleplayer() { return !dedicated; }

    public boolean isRunning() { return running; }

    public boolean isStopped() { return !running; }

    /**
     * The wait flag is ignored here, while the game's halt also joins the server thread when the
     * flag is true.
     */
    public void halt(boolean wait) { running = false; }

    public Thread getRunningThread() { return serverThread; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    // Tasks and ticking

    /** Runs the task now on the server thread, or queues it for the next tick from any other thread. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (pendingTasks) { pendingTasks.add(task); }
    }

    public void tell(Runnable task) { synchronized (pendingTasks) { pendingTasks.add(task); } }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingTasks) { task = pendingTasks.poll(); }
            if (task == null) return;
            task.run();
        }
    }

    /** One server tick on the calling thread (which becomes the server thread): queued tasks, then every level. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // Whichever thread ticks becomes the server thread here, while in the game that thread is
        // fixed when the server starts.
        serverThread = Thread.currentThread();
        tickCount++;
        runAllTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick(hasTimeLeft);
    }

    public void saveAllChunks() { levels.values().forEach(ServerLevel::save); }

    @Override
    public void close() {
        saveAllChunks();
        running = false;
    }
}
