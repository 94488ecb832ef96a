// Stand-in for the game's dedicated server: starts a world from its folder, runs commands, ticks, lets players join and leave, and stops.
package net.minecraft.server.dedicated;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** The mods are loaded first (net.neoforged.fml.ModLoader); the console has permission level 4. */
public class DedicatedServer extends MinecraftServer implements CommandSource {
    private final Commands commands = new Commands();
    private final List<Component> consoleMessages = new ArrayList<>();
    private Consumer<Component> console = message -> System.out.println(message.getString());

    public DedicatedServer(Path worldFolder) {
        super(worldFolder, true);
    }

    /** Levels and data, the SERVER configs from <world>/serverconfig, the start events and the commands. */
    public DedicatedServer start() {
        createLevel(Level.OVERWORLD);
        ReloadableServerResources.load(this);
        ServerLifecycleHooks.setCurrentServer(this);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, getWorldPath(new LevelResource("serverconfig")));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        commands.getDispatcher().register(Commands.literal("reload").requires(source -> source.hasPermission(2)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.reload.success", "Reloading!"), true);
            try {
                reloadResources();
            } catch (RuntimeException e) {
                context.getSource().sendFailure(Component.translatableWithFallback("commands.reload.failure", "Reload failed; keeping old data"));
            }
            return 0;
        }));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.DEDICATED));
        return this;
    }

    /** The data packs reload (/reload): every listener added on AddReloadListenerEvent prepares, then, once all have, each applies. */
    public void reloadResources() {
        List<PreparableReloadListener> listeners = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners();
        CompletableFuture<Void> prepared = new CompletableFuture<>();
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override public <T> CompletableFuture<T> wait(T value) { return prepared.thenApply(done -> value); }
        };
        List<CompletableFuture<Void>> reloads = new ArrayList<>();
        for (PreparableReloadListener listener : listeners) {
            // Listeners here get an empty resource manager and empty profilers, and both executors
            // run on the calling thread; the game gives them the loaded data packs and prepares
            // them on worker threads.
            reloads.add(listener.reload(barrier, ResourceManager.Empty.INSTANCE, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run));
        }
        for (CompletableFuture<Void> reload : reloads) {
            if (reload.isCompletedExceptionally()) reload.join();
        }
        prepared.complete(null);
        CompletableFuture.allOf(reloads.toArray(CompletableFuture[]::new)).join();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tickServer(() -> true);
    }

    /** A player logs in at the overworld's spawn; its UUID follows from its name, as on an offline server. */
    public ServerPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, overworld(), new GameProfile(id, name));
        getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** A player leaves; a client connected as that player disconnects. */
    public void leave(ServerPlayer player) {
        if (player.connectedClient() != null) Minecraft.getInstance().disconnect();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        getPlayerList().remove(player);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(overworld().getSharedSpawnPos()), overworld(), 4,
                "Server", Component.literal("Server"), this, null);
    }

    /**
     * Any op gets level 4 here, while the game uses the permission level stored in the player's op
     * entry.
     */
    public CommandSourceStack createCommandSourceStack(ServerPlayer player) {
        return new CommandSourceStack(feedbackTo(player), player.position(), player.serverLevel(),
                getPlayerList().isOp(player.getGameProfile()) ? 4 : 0, player.getGameProfile().getName(),
                player.getDisplayName(), this, player);
    }

    private static CommandSource feedbackTo(ServerPlayer player) {
        return new CommandSource() {
            @Override public void sendSystemMessage(Component message) { player.sendSystemMessage(message); }
            // Success feedback always reaches the player here; the game's player source checks the
            // sendCommandFeedback game rule.
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
    }

    /** Runs a typed command line; a syntax error or failure is sent to the source. */
    public int runCommand(CommandSourceStack source, String command) {
        return commands.performPrefixedCommand(source, command);
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : List.copyOf(getPlayerList().getPlayers())) leave(player);
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        close();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public Commands getCommands() { return commands; }

    public List<Component> consoleMessages() { return consoleMessages; }

    public void setConsole(Consumer<Component> console) { this.console = console; }

    /**
     * Unlike the game's console, which only logs them, this stub also keeps every message in
     * consoleMessages.
     */
    @Override public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        console.accept(message);
    }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }
}
