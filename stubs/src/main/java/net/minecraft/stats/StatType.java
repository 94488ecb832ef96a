// Stand-in for the game's StatType: a family of statistics keyed by a value (e.g. items used).
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class StatType<T> implements Iterable<Stat<T>> {
    private final String name;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();

    public StatType(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean contains(T value) { return map.containsKey(value); }

    public synchronized Stat<T> get(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }

    @Override public Iterator<Stat<T>> iterator() { return map.values().iterator(); }
}
