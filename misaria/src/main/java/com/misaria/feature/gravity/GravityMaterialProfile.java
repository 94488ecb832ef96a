/*
 * Picks one of seven fixed sets of impact, penetration, retention and fragmentation multipliers by
 * searching the lowercased block registry path for family substrings. of looks up the block's
 * registry key and passes its path to fromPath. Paths that match nothing, including a null path,
 * get the neutral profile: 1.0 for every multiplier except 0.994 retention.
 */
package com.misaria.feature.gravity;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Derives coarse material behaviour from the block family named in a block's registry path.
 */
public record GravityMaterialProfile(
        double impact,
        double penetration,
        double retention,
        double fragmentation
) {
    public static GravityMaterialProfile of(BlockState state) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return fromPath(key.getPath());
    }

    static GravityMaterialProfile fromPath(String rawPath) {
        String path = rawPath == null ? "" : rawPath.toLowerCase(Locale.ROOT);
        // Checks run in order and the first hit wins. So deepslate_iron_ore lands in the metal
        // set, and sandstone lands in the soil set before the stone check is reached.
        if (contains(path, "netherite", "iron", "copper", "gold_block", "anvil", "chain")) {
            return new GravityMaterialProfile(1.38, 1.55, 0.998, 0.72);
        }
        if (contains(path, "glass", "ice", "amethyst", "crystal")) {
            return new GravityMaterialProfile(1.08, 0.42, 0.989, 1.65);
        }
        if (contains(path, "sand", "gravel", "dirt", "mud", "clay", "soul_soil", "soul_sand")) {
            return new GravityMaterialProfile(0.72, 0.55, 0.986, 1.42);
        }
        if (contains(path, "log", "wood", "plank", "stem", "hyphae", "bamboo")) {
            return new GravityMaterialProfile(0.88, 0.74, 0.992, 1.12);
        }
        if (contains(path, "stone", "deepslate", "ore", "brick", "basalt", "obsidian")) {
            return new GravityMaterialProfile(1.16, 1.22, 0.996, 0.88);
        }
        if (contains(path, "leaves", "wool", "snow", "moss", "hay")) {
            return new GravityMaterialProfile(0.48, 0.30, 0.980, 1.55);
        }
        return new GravityMaterialProfile(1.0, 1.0, 0.994, 1.0);
    }

    private static boolean contains(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
