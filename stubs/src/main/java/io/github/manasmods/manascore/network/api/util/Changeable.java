// Stand-in for ManasCore's Changeable: a mutable value handed to listeners, remembering the original.
package io.github.manasmods.manascore.network.api.util;

import java.util.Objects;

public final class Changeable<T> {
    private final T original;
    private T value;

    private Changeable(T value) {
        this.original = value;
        this.value = value;
    }

    public static <T> Changeable<T> of(T value) { return new Changeable<>(value); }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
    public T getOriginal() { return original; }
    public boolean isPresent() { return value != null; }
    public boolean isEmpty() { return value == null; }
    public boolean hasChanged() { return !Objects.equals(original, value); }

    @Override public String toString() { return "Changeable[" + value + "]"; }
}
