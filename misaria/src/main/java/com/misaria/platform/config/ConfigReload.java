/*
 * Reloads this mod's SERVER config files from disk in two phases: readActive parses and checks
 * every file against its spec before anything changes, then applyActive replaces the live values,
 * refreshes spec caches, fires a Reloading event per file and sends the raw bytes to connected
 * players through ConfigReloadNetwork. Both phases run either from a reload listener added on
 * AddReloadListenerEvent or directly through reload(). canReload guards each step so that work
 * stops once the server that started it is no longer the running server.
 */
package com.misaria.platform.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.concurrent.ConcurrentCommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Reloads this mod's server config files from disk without restarting the server. */
@EventBusSubscriber(modid = "misaria")
public final class ConfigReload {
    /**
     * Keeps the raw bytes next to the parsed values so clients receive exactly the file text that
     * passed validation.
     */
    private record Snapshot(ModConfig config, CommentedConfig values, byte[] bytes) {}

    @SubscribeEvent
    public static void register(AddReloadListenerEvent event) {
        // The server is captured at registration time; both phases later compare it with the
        // current server, so a listener left from a stopped server does nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (!canReload(server)) return;
        event.addListener(new SimplePreparableReloadListener<List<Snapshot>>() {
            @Override protected List<Snapshot> prepare(ResourceManager resources, ProfilerFiller profiler) {
                // Returns an empty list when the server is gone, which makes apply a no-op as
                // well.
                return canReload(server) ? readActive() : List.of();
            }

            @Override protected void apply(List<Snapshot> files, ResourceManager resources, ProfilerFiller profiler) {
                // Checked again because prepare and apply run as separate steps and the server may
                // have stopped in between.
                if (canReload(server)) applyActive(files);
            }
        });
    }

    /** Reloads all server config files now and returns how many were applied. */
    public static int reload() {
        // Throws instead of returning 0 so callers can tell a refused reload from one that found
        // no files.
        if (!canReload(ServerLifecycleHooks.getCurrentServer())) {
            throw new IllegalStateException("MisaRia configs can only be reloaded by an active server.");
        }
        List<Snapshot> files = readActive();
        applyActive(files);
        // Counts only files that had a disk path, e.g. two loaded file-based misaria server
        // configs give 2.
        return files.size();
    }

    public static boolean canReload(MinecraftServer server) {
        // The identity check rejects a reference to an earlier server instance even if that object
        // is not null.
        return server != null && server == ServerLifecycleHooks.getCurrentServer() && server.isRunning();
    }

    /** Returns the file backing the config, or null if it is not loaded or not file-based. */
    public static Path diskPath(ModConfig config) {
        // A config that is not loaded has no file yet; the IllegalStateException from getFullPath
        // for configs without a file is mapped to null as well.
        if (config.getLoadedConfig() == null) return null;
        try {
            return config.getFullPath();
        } catch (IllegalStateException nonFileConfig) {
            return null;
        }
    }

    /** Strict phase: read disk first so one invalid file cannot leave other files applied. */
    private static List<Snapshot> readActive() {
        ArrayList<Snapshot> files = new ArrayList<>();
        for (ModConfig modConfig : ModConfigs.getConfigSet(ModConfig.Type.SERVER)) {
            // Other mods' configs and unloaded ones are skipped.
            if (!modConfig.getModId().equals("misaria") || modConfig.getLoadedConfig() == null) continue;
            Path path = diskPath(modConfig);
            if (path == null) continue;
            try {
                byte[] bytes = Files.readAllBytes(path);
                // Any failure here, whether reading, TOML parsing, the spec cast or a spec
                // mismatch, ends up in the catch below.
                files.add(new Snapshot(modConfig, parse(modConfig.getFileName(), bytes, (ModConfigSpec) modConfig.getSpec()), bytes));
            } catch (Exception e) {
                // Throwing leaves the loop before applyActive runs, so one bad file means no
                // file's values are changed.
                throw new IllegalStateException("MisaRia config reload rejected: " + modConfig.getFileName()
                        + ". Fix the file and run /reload again; no defaults were written.", e);
            }
        }
        return files;
    }

    /** Apply phase: copy values and comments, notify systems, then sync connected players. */
    private static void applyActive(List<Snapshot> files) {
        // orElseThrow raises NoSuchElementException if the misaria container cannot be found.
        ModContainer container = ModList.get().getModContainerById("misaria").orElseThrow();
        for (Snapshot snapshot : files) {
            ModConfig modConfig = snapshot.config();
            IConfigSpec.ILoadedConfig loaded = modConfig.getLoadedConfig();
            if (loaded == null) throw new IllegalStateException("Config unloaded during /reload");
            CommentedConfig target = loaded.config();
            // A concurrent config gets the clear and refill as one bulk update rather than three
            // separate calls.
            if (target instanceof ConcurrentCommentedConfig concurrent) {
                concurrent.bulkCommentedUpdate(view -> {
                    // Clearing first removes entries that the new file no longer contains.
                    view.clear();
                    view.putAll(snapshot.values());
                    view.putAllComments(snapshot.values());
                });
            } else {
                target.clear();
                target.putAll(snapshot.values());
                target.putAllComments(snapshot.values());
            }
            ModConfigSpec spec = (ModConfigSpec) modConfig.getSpec();
            // Binds the spec to the refreshed config, then drops its WORLD-level cached values so
            // later reads pick up the new ones.
            spec.acceptConfig(loaded);
            clearWorldCache(spec);
            container.acceptEvent(new ModConfigEvent.Reloading(modConfig));
        }
        // Clients are synced only after every file has been applied, one packet per file per
        // player.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (Snapshot snapshot : files) {
                ConfigReloadNetwork.sync(server, new ConfigReloadNetwork.Sync(
                        snapshot.config().getFileName(), snapshot.bytes()));
            }
        }
        LogUtils.getLogger().info("MisaRia: reloaded {} server config files without resetting values", files.size());
    }

    /** Parses TOML bytes and rejects them unless they match the spec. */
    public static CommentedConfig parse(String fileName, byte[] bytes, ModConfigSpec spec) {
        CommentedConfig parsed = new TomlParser().parse(new ByteArrayInputStream(bytes));
        // Parsed TOML that fails the spec check is rejected with IllegalArgumentException, which
        // readActive wraps with the file name.
        if (!spec.isCorrect(parsed)) {
            throw new IllegalArgumentException("Invalid or missing settings in " + fileName);
        }
        return parsed;
    }

    /** Resets the spec's cached values for the WORLD restart type. */
    public static void clearWorldCache(ModConfigSpec spec) {
        spec.resetCaches(ModConfigSpec.RestartType.WORLD);
    }

    private ConfigReload() {}
}
