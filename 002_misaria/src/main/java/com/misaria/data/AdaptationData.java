/*
 * Counts, per player and per damage id, how often the player has been hit, and turns a count into
 * a damage-reduction fraction taken from config. The counts live in an adaptive_evolution compound
 * inside the player's persistent data. record increments a count, reduction reads one, entries
 * lists them all and clear drops the whole compound.
 */
package com.misaria.data;

import com.misaria.config.MisariaConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class AdaptationData {
    private static final String ROOT = "adaptive_evolution";

    public static void record(Player player, String id) {
        CompoundTag root = root(player);
        // A missing id reads as 0, so the first record stores 1.
        root.putInt(id, root.getInt(id) + 1);
    }

    public static float reduction(Player player, String id) {
        return reductionForHits(root(player).getInt(id));
    }

    /**
     * Reduction rises as maximum*(1-e^(-hits/curve)) and snaps to maximum once hits reach the
     * immunity count. With maximum 0.8 and curve 10, ten hits give 0.8*(1-e^-1) ≈ 0.51, and
     * negative hits give 0.
     */
    public static float reductionForHits(int hits) {
        int immunityHits = MisariaConfig.VALUES.adaptationImmunityHits.get();
        double maximum = MisariaConfig.VALUES.adaptationMaximumReduction.get();
        if (hits >= immunityHits) return (float) maximum;
        double curve = MisariaConfig.VALUES.adaptationCurveHits.get();
        return (float) Math.min(maximum, maximum * (1.0D - Math.exp(-Math.max(0, hits) / curve)));
    }

    public static Map<String, Integer> entries(Player player) {
        Map<String, Integer> result = new LinkedHashMap<>();
        CompoundTag root = root(player);
        for (String key : root.getAllKeys()) result.put(key, root.getInt(key));
        return result;
    }

    public static void clear(Player player) { player.getPersistentData().remove(ROOT); }

    private static CompoundTag root(Player player) {
        CompoundTag data = player.getPersistentData();
        // 10 is the NBT compound type; a missing or non-compound value under the root key is
        // replaced with an empty compound, so callers always write into the stored tag.
        if (!data.contains(ROOT, 10)) data.put(ROOT, new CompoundTag());
        return data.getCompound(ROOT);
    }

    private AdaptationData() {}
}
