// Stand-in for FML's ModConfigs: read access to the registered configs.
package net.neoforged.fml.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ModConfigs {
    private ModConfigs() {}

    public static Set<ModConfig> getConfigSet(ModConfig.Type type) {
        return Collections.unmodifiableSet(ConfigTracker.INSTANCE.configSets.get(type));
    }

    public static Map<String, ModConfig> getFileMap() {
        return Collections.unmodifiableMap(ConfigTracker.INSTANCE.fileMap);
    }

    public static List<ModConfig> getModConfigs(String modId) {
        return Collections.unmodifiableList(ConfigTracker.INSTANCE.configsByMod.getOrDefault(modId, List.of()));
    }
}
