package com.misaria.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class MisariaDamageTypes {
    /**
     * Only a key; it resolves only if a misaria:void damage type entry exists in data.
     */
    public static final ResourceKey<DamageType> VOID =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("misaria", "void"));

    private MisariaDamageTypes() {}
}
