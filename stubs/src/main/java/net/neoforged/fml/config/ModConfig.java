// Stand-in for FML's ModConfig: one registered config file of a mod, with its spec and the loaded values.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;

public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;
    private final ModContainer container;
    IConfigSpec.ILoadedConfig loadedConfig;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public String getFileName() { return fileName; }

    public IConfigSpec getSpec() { return spec; }

    public String getModId() { return container.getModId(); }

    public ModContainer getContainer() { return container; }

    public IConfigSpec.ILoadedConfig getLoadedConfig() { return loadedConfig; }

    public Path getFullPath() {
        if (loadedConfig instanceof LoadedConfig loaded && loaded.path() != null) return loaded.path();
        throw new IllegalStateException("Config " + fileName + " is not loaded from a file");
    }

    public void save() {
        if (loadedConfig != null) loadedConfig.save();
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }

    public record LoadedConfig(CommentedConfig config, Path path, ModConfig modConfig) implements IConfigSpec.ILoadedConfig {
        @Override
        public void save() {
            if (config instanceof FileConfig file) {
                file.save();
            } else if (path != null) {
                try {
                    Files.createDirectories(path.getParent());
                    Files.writeString(path, new TomlWriter().writeToString(config));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }
}
