// Stand-in for Architectury's Event: keeps listeners; invoker() runs them all.
package dev.architectury.event;

public interface Event<T> {
    T invoker();
    void register(T listener);
    void unregister(T listener);
    boolean isRegistered(T listener);
    void clearListeners();
}
