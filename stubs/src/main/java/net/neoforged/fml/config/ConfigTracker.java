// Stand-in for FML's ConfigTracker: every registered ModConfig, and loading them from TOML files in a folder.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    final Map<String, ModConfig> fileMap = new LinkedHashMap<>();
    final EnumMap<ModConfig.Type, Set<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);
    final Map<String, List<ModConfig>> configsByMod = new LinkedHashMap<>();

    private ConfigTracker() {
        for (ModConfig.Type type : ModConfig.Type.values()) configSets.put(type, new LinkedHashSet<>());
    }

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        if (fileMap.containsKey(fileName)) throw new IllegalStateException("Config file " + fileName + " is already registered");
        ModConfig config = new ModConfig(type, spec, container, fileName);
        fileMap.put(fileName, config);
        configSets.get(type).add(config);
        configsByMod.computeIfAbsent(container.getModId(), id -> new ArrayList<>()).add(config);
        return config;
    }

    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : List.copyOf(configSets.get(type))) loadConfig(config, configDir);
    }

    public void loadConfig(ModConfig config, Path configDir) {
        Path path = configDir.resolve(config.getFileName()).toAbsolutePath().normalize();
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The file is not watched, so edits made on disk while the game runs are not reloaded,
        // unlike NeoForge, which reloads them.
        CommentedFileConfig file = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        boolean existed = Files.isRegularFile(path);
        if (existed) file.load();
        ModConfig.LoadedConfig loaded = new ModConfig.LoadedConfig(file, path, config);
        if (!config.getSpec().isCorrect(file)) {
            config.getSpec().correct(file);
            loaded.save();
        } else if (!existed) {
            loaded.save();
        }
        config.loadedConfig = loaded;
        config.getSpec().acceptConfig(loaded);
        config.getContainer().acceptEvent(new ModConfigEvent.Loading(config));
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : List.copyOf(configSets.get(type))) unloadConfig(config);
    }

    public void unloadConfig(ModConfig config) {
        IConfigSpec.ILoadedConfig loaded = config.loadedConfig;
        if (loaded == null) return;
        config.getContainer().acceptEvent(new ModConfigEvent.Unloading(config));
        config.loadedConfig = null;
        config.getSpec().acceptConfig(null);
        if (loaded.config() instanceof FileConfig file) file.close();
    }

    public static void acceptSyncedConfig(ModConfig config, byte[] bytes) {
        CommentedConfig parsed = new TomlParser().parse(new ByteArrayInputStream(bytes));
        IConfigSpec.ILoadedConfig loaded = config.loadedConfig;
        if (loaded == null) {
            loaded = new ModConfig.LoadedConfig(parsed, null, config);
            config.loadedConfig = loaded;
        } else {
            CommentedConfig target = loaded.config();
            target.clear();
            target.putAll(parsed);
            target.putAllComments(parsed);
        }
        config.getSpec().acceptConfig(loaded);
        config.getContainer().acceptEvent(new ModConfigEvent.Reloading(config));
    }
}
