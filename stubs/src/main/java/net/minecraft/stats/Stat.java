// Stand-in for the game's Stat: one counted statistic (a stat type applied to a value).
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    protected Stat(StatType<T> type, T value) { this.type = type; this.value = value; }

    public StatType<T> getType() { return type; }

    public T getValue() { return value; }

    @Override public String toString() { return "Stat{" + type.getName() + ":" + value + "}"; }
}
