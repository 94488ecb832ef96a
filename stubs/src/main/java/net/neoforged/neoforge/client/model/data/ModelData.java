// Stand-in for NeoForge's ModelData: extra per-block data handed to block models (a plain property map).
package net.neoforged.neoforge.client.model.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<String, Object> properties;

    private ModelData(Map<String, Object> properties) {
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Object> properties = new HashMap<>();

        /**
         * Keys are plain strings in this stub, whereas NeoForge keys model data by typed
         * ModelProperty objects.
         */
        public Builder with(String property, Object value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(properties);
        }
    }
}
