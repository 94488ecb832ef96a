// Stand-in for NeoForge's ModConfigSpec: a night-config backed layout of typed, commented, ranged config values.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import org.apache.commons.lang3.tuple.Pair;

public final class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, String> levelComments;
    private final UnmodifiableConfig spec;
    private final UnmodifiableConfig values;
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(UnmodifiableConfig spec, UnmodifiableConfig values, Map<List<String>, String> levelComments) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
    }

    public UnmodifiableConfig getSpec() { return spec; }

    public UnmodifiableConfig getValues() { return values; }

    public String getLevelComment(List<String> path) { return levelComments.get(path); }

    public boolean isLoaded() { return loadedConfig != null; }

    ILoadedConfig loadedConfig() { return loadedConfig; }

    @Override
    public boolean isEmpty() { return spec.isEmpty(); }

    /**
     * Does nothing in this stub; NeoForge checks here that the spec's values suit the config they
     * are attached to and throws when one does not.
     */
    @Override
    public void validateSpec(ModConfig config) {}

    @Override
    public void acceptConfig(ILoadedConfig config) {
        boolean changed = config != loadedConfig;
        this.loadedConfig = config;
        if (config != null && !isCorrect(config.config())) {
            correct(config.config());
            config.save();
        }
        if (changed) {
            for (RestartType type : RestartType.values()) resetCaches(type);
        } else {
            resetCaches(RestartType.NONE);
        }
    }

    public void save() {
        if (loadedConfig == null) throw new IllegalStateException("Cannot save config value before config is loaded");
        loadedConfig.save();
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        return correct(spec, (UnmodifiableConfig) config, new ArrayList<>(), true) == 0;
    }

    @Override
    public void correct(CommentedConfig config) {
        correct(spec, config, new ArrayList<>(), false);
    }

    public void resetCaches(RestartType restartType) {
        forEachValue(values, value -> {
            if (value.getSpec().restartType() == restartType) value.clearCache();
        });
    }

    private static void forEachValue(UnmodifiableConfig config, java.util.function.Consumer<ConfigValue<?>> action) {
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            Object value = entry.getRawValue();
            if (value instanceof UnmodifiableConfig nested) forEachValue(nested, action);
            else action.accept((ConfigValue<?>) value);
        }
    }

    private int correct(UnmodifiableConfig specLevel, UnmodifiableConfig config, List<String> parent, boolean dryRun) {
        int count = 0;
        for (UnmodifiableConfig.Entry entry : specLevel.entrySet()) {
            String key = entry.getKey();
            List<String> keyPath = List.of(key);
            List<String> path = new ArrayList<>(parent);
            path.add(key);
            Object specValue = entry.getRawValue();
            Object configValue = config.getRaw(keyPath);
            String comment;
            if (specValue instanceof UnmodifiableConfig specSection) {
                if (configValue instanceof UnmodifiableConfig section) {
                    count += correct(specSection, section, path, dryRun);
                } else {
                    if (dryRun) return 1;
                    Config created = ((Config) config).createSubConfig();
                    ((Config) config).set(keyPath, created);
                    count += 1 + correct(specSection, created, path, false);
                }
                comment = levelComments.get(path);
            } else {
                ValueSpec valueSpec = (ValueSpec) specValue;
                if (!valueSpec.test(configValue)) {
                    if (dryRun) return 1;
                    ((Config) config).set(keyPath, valueSpec.correct(configValue));
                    count++;
                }
                comment = valueSpec.getComment();
            }
            if (config instanceof UnmodifiableCommentedConfig commented
                    && !sameComment(commented.getComment(keyPath), comment)) {
                if (dryRun) return 1;
                if (comment == null) ((CommentedConfig) config).removeComment(keyPath);
                else ((CommentedConfig) config).setComment(keyPath, comment);
                count++;
            }
        }
        List<String> unknown = new ArrayList<>();
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            if (!specLevel.contains(List.of(entry.getKey()))) unknown.add(entry.getKey());
        }
        if (!unknown.isEmpty()) {
            if (dryRun) return 1;
            for (String key : unknown) ((Config) config).remove(List.of(key));
            count += unknown.size();
        }
        return count;
    }

    private static boolean sameComment(String a, String b) {
        if (a == null || b == null) return a == b;
        return a.replace("\r\n", "\n").strip().equals(b.replace("\r\n", "\n").strip());
    }

    private static Config newConfig() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public enum RestartType {
        NONE,
        WORLD,
        GAME
    }

    public static class Builder {
        private final Config storage = newConfig();
        private final Config valueStore = newConfig();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> defined = new ArrayList<>();
        private String comment;
        private String translationKey;
        private RestartType restartType = RestartType.NONE;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder translation(String translationKey) {
            this.translationKey = translationKey;
            return this;
        }

        public Builder worldRestart() {
            this.restartType = RestartType.WORLD;
            return this;
        }

        public Builder gameRestart() {
            this.restartType = RestartType.GAME;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            // Any translation key set before this push is dropped by clearContext, whereas
            // NeoForge stores it as the translation key of the pushed section.
            if (comment != null) levelComments.put(List.copyOf(currentPath), comment);
            clearContext();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            return Pair.of(result, build());
        }

        private void clearContext() {
            comment = null;
            translationKey = null;
            restartType = RestartType.NONE;
        }

        private <V, C extends ConfigValue<V>> C add(List<String> path, ValueSpec valueSpec, C value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            if (storage.contains(full)) throw new IllegalArgumentException("Config value " + String.join(".", full) + " is already defined");
            value.path = List.copyOf(full);
            storage.set(full, valueSpec);
            valueStore.set(full, value);
            defined.add(value);
            clearContext();
            return value;
        }

        private ValueSpec spec(Supplier<?> defaultSupplier, Predicate<Object> validator, Class<?> clazz, Range<?> range) {
            return new ValueSpec(defaultSupplier, validator, clazz, range, comment, translationKey, restartType);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(split(path), defaultValue);
        }

        public <T> ConfigValue<T> define(List<String> path, T defaultValue) {
            Class<?> clazz = defaultValue.getClass();
            return define(path, () -> defaultValue, clazz::isInstance);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return define(split(path), () -> defaultValue, validator);
        }

        public <T> ConfigValue<T> define(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            Objects.requireNonNull(defaultSupplier.get(), "Default value can not be null");
            return add(path, spec(defaultSupplier, validator, Object.class, null), new ConfigValue<>(defaultSupplier));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return define(split(path), defaultValue);
        }

        public BooleanValue define(List<String> path, boolean defaultValue) {
            Supplier<Boolean> supplier = () -> defaultValue;
            return add(path, spec(supplier, value -> value instanceof Boolean, Boolean.class, null), new BooleanValue(supplier));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public IntValue defineInRange(List<String> path, int defaultValue, int min, int max) {
            Supplier<Integer> supplier = () -> defaultValue;
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return add(path, spec(supplier, range, Integer.class, range), new IntValue(supplier));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public LongValue defineInRange(List<String> path, long defaultValue, long min, long max) {
            Supplier<Long> supplier = () -> defaultValue;
            Range<Long> range = new Range<>(Long.class, min, max);
            return add(path, spec(supplier, range, Long.class, range), new LongValue(supplier));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public DoubleValue defineInRange(List<String> path, double defaultValue, double min, double max) {
            Supplier<Double> supplier = () -> defaultValue;
            Range<Double> range = new Range<>(Double.class, min, max);
            return add(path, spec(supplier, range, Double.class, range), new DoubleValue(supplier));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(split(path), () -> defaultValue, newElementSupplier, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            Predicate<Object> validator = value -> value instanceof List<?> list && list.stream().allMatch(elementValidator);
            ValueSpec valueSpec = new ValueSpec(defaultSupplier, validator, List.class, null, comment, translationKey, restartType) {
                @Override
                public Object correct(Object value) {
                    if (!(value instanceof List<?> list)) return getDefault();
                    return new ArrayList<>(list.stream().filter(elementValidator).toList());
                }
            };
            return add(path, valueSpec, new ConfigValue<>(defaultSupplier));
        }

        public ModConfigSpec build() {
            ModConfigSpec result = new ModConfigSpec(storage, valueStore, Map.copyOf(levelComments));
            for (ConfigValue<?> value : defined) value.owner = result;
            return result;
        }
    }

    public static class Range<V extends Comparable<? super V>> implements Predicate<Object> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        private Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public Class<? extends V> getClazz() { return clazz; }

        public V getMin() { return min; }

        public V getMax() { return max; }

        private boolean isNumber(Object value) {
            if (!(value instanceof Number)) return false;
            boolean integral = value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
            return clazz == Double.class || clazz == Float.class || integral;
        }

        @Override
        public boolean test(Object value) {
            if (isNumber(value)) {
                double n = ((Number) value).doubleValue();
                return ((Number) min).doubleValue() <= n && n <= ((Number) max).doubleValue();
            }
            if (!clazz.isInstance(value)) return false;
            V typed = clazz.cast(value);
            return typed.compareTo(min) >= 0 && typed.compareTo(max) <= 0;
        }

        public Object correct(Object value, Object defaultValue) {
            if (!isNumber(value)) return defaultValue;
            double n = ((Number) value).doubleValue();
            Number clamped = n < ((Number) min).doubleValue() ? (Number) min : n > ((Number) max).doubleValue() ? (Number) max : (Number) value;
            if (clazz == Integer.class) return clamped.intValue();
            if (clazz == Long.class) return clamped.longValue();
            return clamped.doubleValue();
        }

        @Override
        public String toString() { return min + " ~ " + max; }
    }

    public static class ValueSpec {
        private final Supplier<?> defaultSupplier;
        private final Predicate<Object> validator;
        private final Class<?> clazz;
        private final Range<?> range;
        private final String comment;
        private final String translationKey;
        private final RestartType restartType;

        private ValueSpec(Supplier<?> defaultSupplier, Predicate<Object> validator, Class<?> clazz, Range<?> range,
                String comment, String translationKey, RestartType restartType) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.clazz = clazz;
            this.range = range;
            this.comment = comment;
            this.translationKey = translationKey;
            this.restartType = restartType;
        }

        public String getComment() { return comment; }

        public String getTranslationKey() { return translationKey; }

        public RestartType restartType() { return restartType; }

        public boolean needsWorldRestart() { return restartType == RestartType.WORLD; }

        public Class<?> getClazz() { return clazz; }

        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() { return (Range<V>) range; }

        public boolean test(Object value) { return value != null && validator.test(value); }

        public Object correct(Object value) {
            return range == null ? getDefault() : range.correct(value, getDefault());
        }

        public Object getDefault() { return defaultSupplier.get(); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        List<String> path;
        ModConfigSpec owner;
        private T cachedValue;

        ConfigValue(Supplier<T> defaultSupplier) {
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() { return path; }

        public ValueSpec getSpec() {
            if (owner == null) throw new IllegalStateException("Config spec for " + String.join(".", path) + " is not built yet");
            return owner.spec.get(path);
        }

        public T getDefault() { return defaultSupplier.get(); }

        @Override
        public T get() {
            // Before the spec is built or a config is loaded this stub quietly returns the
            // default, whereas NeoForge throws an IllegalStateException when a value is read
            // before its config is loaded.
            ILoadedConfig loaded = owner == null ? null : owner.loadedConfig;
            if (loaded == null) return getDefault();
            if (cachedValue == null) cachedValue = getRaw(loaded.config(), path, defaultSupplier);
            return cachedValue;
        }

        public T getRaw() {
            ILoadedConfig loaded = owner == null ? null : owner.loadedConfig;
            return loaded == null ? getDefault() : getRaw(loaded.config(), path, defaultSupplier);
        }

        protected T getRaw(Config config, List<String> path, Supplier<T> defaultSupplier) {
            T value = config.getRaw(path);
            return value == null ? defaultSupplier.get() : value;
        }

        public void set(T value) {
            ILoadedConfig loaded = owner == null ? null : owner.loadedConfig;
            if (loaded == null) throw new IllegalStateException("Cannot set config value before config is loaded");
            loaded.config().set(path, value);
            cachedValue = value;
        }

        public void save() {
            if (owner == null) throw new IllegalStateException("Config spec is not built yet");
            owner.save();
        }

        public void clearCache() { cachedValue = null; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Supplier<Boolean> defaultSupplier) { super(defaultSupplier); }

        public boolean getAsBoolean() { return get(); }

        public boolean isTrue() { return get(); }

        public boolean isFalse() { return !get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Supplier<Integer> defaultSupplier) { super(defaultSupplier); }

        @Override
        protected Integer getRaw(Config config, List<String> path, Supplier<Integer> defaultSupplier) {
            Object value = config.getRaw(path);
            return value instanceof Number n ? n.intValue() : defaultSupplier.get();
        }

        public int getAsInt() { return get(); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Supplier<Long> defaultSupplier) { super(defaultSupplier); }

        @Override
        protected Long getRaw(Config config, List<String> path, Supplier<Long> defaultSupplier) {
            Object value = config.getRaw(path);
            return value instanceof Number n ? n.longValue() : defaultSupplier.get();
        }

        public long getAsLong() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Supplier<Double> defaultSupplier) { super(defaultSupplier); }

        @Override
        protected Double getRaw(Config config, List<String> path, Supplier<Double> defaultSupplier) {
            Object value = config.getRaw(path);
            return value instanceof Number n ? n.doubleValue() : defaultSupplier.get();
        }

        public double getAsDouble() { return get(); }
    }
}
