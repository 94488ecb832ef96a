// Stand-in for the game's GameRules: named boolean/integer rules, each level's set made from the registered defaults.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    /**
     * Only these two rules exist in this stub; the game registers many more.
     */
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        GAME_RULE_TYPES.forEach((key, type) -> rules.put(key, type.createRule()));
    }

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // A key missing from this level's map is made from its registered default on first read,
        // and a key never registered throws NullPointerException here, where the game's lookup
        // only reads its map.
        return (T) rules.computeIfAbsent(key, k -> GAME_RULE_TYPES.get(k).createRule());
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) { this.id = id; this.category = category; }

        public String getId() { return id; }

        public Category getCategory() { return category; }

        @Override public String toString() { return id; }

        @Override public boolean equals(Object o) { return o instanceof Key<?> k && k.id.equals(id); }

        @Override public int hashCode() { return id.hashCode(); }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        final BiConsumer<MinecraftServer, T> callback;

        Type(Function<Type<T>, T> constructor, BiConsumer<MinecraftServer, T> callback) {
            this.constructor = constructor;
            this.callback = callback;
        }

        public T createRule() { return constructor.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) { this.type = type; }

        @SuppressWarnings("unchecked")
        protected void onChanged(MinecraftServer server) { if (server != null) type.callback.accept(server, (T) this); }

        public abstract String serialize();

        public abstract void deserialize(String value);

        public abstract int getCommandResult();

        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) { super(type); this.value = value; }

        public static Type<BooleanValue> create(boolean value, BiConsumer<MinecraftServer, BooleanValue> callback) {
            return new Type<>(type -> new BooleanValue(type, value), callback);
        }

        public static Type<BooleanValue> create(boolean value) { return create(value, (server, rule) -> {}); }

        public boolean get() { return value; }

        public void set(boolean value, MinecraftServer server) { this.value = value; onChanged(server); }

        @Override public String serialize() { return Boolean.toString(value); }

        @Override public void deserialize(String s) { value = Boolean.parseBoolean(s); }

        @Override public int getCommandResult() { return value ? 1 : 0; }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) { super(type); this.value = value; }

        public static Type<IntegerValue> create(int value, BiConsumer<MinecraftServer, IntegerValue> callback) {
            return new Type<>(type -> new IntegerValue(type, value), callback);
        }

        public static Type<IntegerValue> create(int value) { return create(value, (server, rule) -> {}); }

        public int get() { return value; }

        public void set(int value, MinecraftServer server) { this.value = value; onChanged(server); }

        @Override public String serialize() { return Integer.toString(value); }

        @Override public void deserialize(String s) {
            // Unparsable text keeps the old value here; the game's parse sets zero instead.
            try { value = Integer.parseInt(s); } catch (NumberFormatException ignored) { }
        }

        @Override public int getCommandResult() { return value; }
    }
}
