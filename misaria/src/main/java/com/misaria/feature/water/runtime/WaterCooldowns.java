/*
 * Keeps a skill instance's cooldown list at seven slots, one per Water mode index 0 to 6, and
 * reads or starts a single slot. reconcile runs before every read or write in ready and begin, so
 * slot indexes are valid before onCoolDown or setCoolDown is used.
 */
package com.misaria.feature.water.runtime;

import com.misaria.feature.water.WaterCooldownState;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

/** Fixed-slot cooldown reconciliation and writeback for the seven Water modes. */
public final class WaterCooldowns {
    public static void reconcile(ManasSkillInstance instance) {
        List<Integer> current = instance.getCooldownList();
        List<Integer> repaired = WaterCooldownState.ensureCapacity(current, 7);
        // Identity comparison: the list is replaced and marked dirty only when ensureCapacity
        // returned a different object.
        if (repaired != current) {
            instance.setCoolDownList(repaired);
            instance.markDirty();
        }
    }

    public static boolean ready(ManasSkillInstance instance, int mode) {
        reconcile(instance);
        // Any mode outside 0 to 6 reports not ready rather than failing.
        return mode >= 0 && mode < 7 && !instance.onCoolDown(mode);
    }

    public static void begin(ManasSkillInstance instance, int mode, int seconds) {
        int duration = Math.max(0, seconds);
        if (mode >= 0 && mode < 7) {
            reconcile(instance);
            // Never shortens a running cooldown: an existing 10 with a new 4 stays 10, and
            // negative seconds are treated as 0.
            instance.setCoolDown(Math.max(instance.getCoolDown(mode), duration), mode);
        }
        // The instance is marked dirty even when the mode is out of range and nothing was set.
        instance.markDirty();
    }

    private WaterCooldowns() {
    }
}
