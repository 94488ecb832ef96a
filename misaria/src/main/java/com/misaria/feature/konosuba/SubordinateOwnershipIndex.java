/*
 * Records which owner each subordinate UUID belongs to, with a running count per owner. Both maps
 * change together in assign, so the counts match the ownership map.
 */
package com.misaria.feature.konosuba;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

/** Keeps subordinate ownership and per-owner counts consistent. */
final class SubordinateOwnershipIndex {
    private final Map<UUID, UUID> owners = new HashMap<>();
    private final Map<UUID, Integer> counts = new HashMap<>();

    boolean assign(UUID subordinate, UUID owner) {
        if (subordinate == null) return false;
        // A null owner removes the subordinate. Either way, previous holds the old owner, or null
        // if there was none.
        UUID previous = owner == null ? owners.remove(subordinate) : owners.put(subordinate, owner);
        // Reassigning the same owner, or clearing an unowned subordinate, changes nothing and
        // returns false.
        if (Objects.equals(previous, owner)) return false;
        if (previous != null) {
            // The old owner's count drops by one, and the entry is removed rather than left at
            // zero: 3 becomes 2, and 1 becomes absent.
            counts.computeIfPresent(previous, (ignored, count) -> count <= 1 ? null : count - 1);
        }
        if (owner != null) counts.merge(owner, 1, Integer::sum);
        return true;
    }

    int count(UUID owner) {
        return counts.getOrDefault(owner, 0);
    }

    void forEach(BiConsumer<UUID, UUID> visitor) {
        owners.forEach(visitor);
    }
}
