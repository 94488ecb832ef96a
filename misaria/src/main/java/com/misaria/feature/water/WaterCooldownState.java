/*
 * Pads an integer list with zeros until it holds at least one entry per mode. A list that is
 * already long enough is returned as the same instance; otherwise a padded copy is returned, so
 * callers must keep the returned list.
 */
package com.misaria.feature.water;

import java.util.ArrayList;
import java.util.List;

public final class WaterCooldownState
{
    private WaterCooldownState()
    {
    }

    public static List<Integer> ensureCapacity(List<Integer> existing, int modes)
    {
        int required = Math.max(0, modes);
        if (existing.size() >= required)
        {
            return existing;
        }

        ArrayList<Integer> repaired = new ArrayList<>(existing);
        while (repaired.size() < required)
        {
            repaired.add(0);
        }
        return repaired;
    }
}
