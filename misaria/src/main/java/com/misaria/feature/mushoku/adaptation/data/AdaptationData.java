/*
 * Keeps one integer counter per damage identity string for each player, in a compound tag stored
 * under a fixed key in the player's persistent data, and turns a counter into a reduction fraction
 * using config values. Every read or write goes through root, which creates the compound when it
 * is missing, so even hits or entries can add an empty compound to the player data.
 */
package com.misaria.feature.mushoku.adaptation.data;

import com.misaria.platform.config.MisariaConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

/** Automatic exposure records used by the adaptation lifecycle. */
public final class AdaptationData {
    private static final String ROOT = "adaptive_evolution";

    public static void record(Player player, String id) {
        CompoundTag root = root(player);
        // A missing key reads as 0, so the first record for an identity stores 1.
        root.putInt(id, root.getInt(id) + 1);
    }

    public static int hits(Player player, String id) { return root(player).getInt(id); }

    public static void setHits(Player player, String id, int hits) {
        if (id == null || id.isBlank()) return;
        // A count of zero or less deletes the key instead of storing 0, so entries does not list
        // that identity afterwards.
        if (hits <= 0) root(player).remove(id); else root(player).putInt(id, hits);
    }
    public static int addHits(Player player, String id, int amount) {
        // Math.addExact throws ArithmeticException on int overflow; a negative sum is clamped to
        // 0, and setHits then removes the key.
        int updated = Math.max(0, Math.addExact(hits(player, id), amount));
        setHits(player, id, updated);
        return updated;
    }
    public static void remove(Player player, String id) { if (id != null) root(player).remove(id); }

    /** Exponentially approaches the configured maximum reduction. */
    public static float reduction(Player player, String id) {
        return reductionForHits(root(player).getInt(id));
    }

    public static float reductionForHits(int hits) {
        int immunityHits = MisariaConfig.VALUES.adaptationImmunityHits.get();
        double maximum = MisariaConfig.VALUES.adaptationMaximumReduction.get();
        // At or above the immunity threshold the exact maximum is returned, not a value on the
        // curve that only approaches it.
        if (hits >= immunityHits) return (float) maximum;
        double curve = MisariaConfig.VALUES.adaptationCurveHits.get();
        // Negative hits count as 0 and give 0. Example with maximum 0.8 and curve 10: 10 hits
        // gives 0.8 × (1 − e^-1) ≈ 0.506.
        return (float) Math.min(maximum, maximum * (1D - Math.exp(-Math.max(0, hits) / curve)));
    }

    public static boolean isComplete(int hits) {
        return hits >= MisariaConfig.VALUES.adaptationImmunityHits.get();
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
        // A missing value, or one under ROOT that is not a compound, is replaced by a new empty
        // compound.
        if (!data.contains(ROOT, Tag.TAG_COMPOUND)) data.put(ROOT, new CompoundTag());
        return data.getCompound(ROOT);
    }

    private AdaptationData() {}
}
