// Stand-in for ManasCore's ConfigRegistry: config objects registered by class, read and saved.
package io.github.manasmods.manascore.config;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigRegistry {
    private static final Map<Class<?>, Object> CONFIGS = new LinkedHashMap<>();

    private ConfigRegistry() {}

    public static <T> void registerConfig(T config) { CONFIGS.put(config.getClass(), config); }

    /** The registered config of this class; one made with its no-argument constructor if none was registered. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getConfig(Class<T> type) {
        return (T) CONFIGS.computeIfAbsent(type, t -> {
            try {
                var constructor = t.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create config " + t.getName(), e);
            }
        });
    }

    /** Saving writes nothing here: the configs live in memory. */
    public static void saveAllConfigs() {}
}
