/*
 * Empties a map and then runs a cleanup for each removed value, passing any RuntimeException to
 * the handler so one failing cleanup does not stop the rest.
 */
package com.misaria.shared.ability;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class SessionDrain {
    static <K, V> void clear(Map<K, V> entries, Consumer<V> cleanup,
                             Consumer<RuntimeException> failureHandler) {
        // Copying before clearing means entries added by a cleanup stay in the map and are not
        // visited in this pass.
        List<V> detached = List.copyOf(entries.values());
        entries.clear();
        for (V entry : detached) {
            try {
                cleanup.accept(entry);
            } catch (RuntimeException failure) {
                failureHandler.accept(failure);
            }
        }
    }

    private SessionDrain() {}
}
