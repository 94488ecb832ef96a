// Stand-in for FML's ModContainer: one loaded mod with its event bus and registered configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final String version;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modId = modId;
        this.version = version;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }

    /**
     * Each call builds a new object that carries only the id and version, while the game's
     * container returns the single descriptor read from the mod's metadata.
     */
    public IModInfo getModInfo() {
        return new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getVersion() { return version; }
        };
    }

    public IEventBus getEventBus() { return eventBus; }

    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, String.format("%s-%s.toml", modId, type.extension()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(ConfigTracker.INSTANCE.registerConfig(type, spec, this, fileName));
    }

    /**
     * Accepts any Event, while NeoForge's acceptEvent only takes mod-bus events.
     */
    public void acceptEvent(Event event) {
        if (eventBus != null) eventBus.post(event);
    }
}
