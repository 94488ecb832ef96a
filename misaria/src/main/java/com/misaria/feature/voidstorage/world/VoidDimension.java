/*
 * Defines the misaria:void dimension key, and isVoid tests whether a level is that dimension.
 */
package com.misaria.feature.voidstorage.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class VoidDimension {

    /**
     * Built once, so isVoid compares every level against the same key.
     */
    public static final ResourceKey<Level> LEVEL_KEY = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("misaria", "void")
    );

    /**
     * Compares only the dimension key, so any level registered under misaria:void counts.
     */
    public static boolean isVoid(Level level) {
        return level.dimension().equals(LEVEL_KEY);
    }

    private VoidDimension() {}
}
