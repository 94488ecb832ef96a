// Stand-in for Architectury's EventFactory: builds events whose invoker calls every registered listener.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {}

    /** Listeners return EventResult; the first that interrupts wins, otherwise pass. */
    public static <T> Event<T> createEventResult(Class<T> type) {
        // Architectury's factory methods take an empty varargs array of the listener type and
        // infer the class from it; this stub's createEventResult and createLoop take the interface
        // class instead.
        return create(type, true);
    }

    /** Listeners return nothing; all of them run. */
    public static <T> Event<T> createLoop(Class<T> type) {
        return create(type, false);
    }

    @SuppressWarnings("unchecked")
    private static <T> Event<T> create(Class<T> type, boolean result) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getSimpleName() + " invoker";
                };
            }
            if (method.isDefault()) return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args);
            for (T listener : listeners) {
                Object value = call(method, listener, args);
                if (result && value instanceof EventResult r && r.interruptsFurtherEvaluation()) return r;
            }
            return result ? EventResult.pass() : null;
        });
        return new Event<>() {
            @Override public T invoker() { return invoker; }
            @Override public void register(T listener) { listeners.add(listener); }
            @Override public void unregister(T listener) { listeners.remove(listener); }
            @Override public boolean isRegistered(T listener) { return listeners.contains(listener); }
            @Override public void clearListeners() { listeners.clear(); }
        };
    }

    private static Object call(Method method, Object listener, Object[] args) throws Throwable {
        try {
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
