// Stand-in for Tensura's TensuraDamageTypes: its damage type keys and the sources built from them.
package io.github.manasmods.tensura.damage;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraDamageTypes {
    private TensuraDamageTypes() {}

    public static final ResourceKey<DamageType> MAGIC_GENERIC = key("magic_generic");
    public static final ResourceKey<DamageType> MAGICULE_POISON = key("magicule_poison");
    public static final ResourceKey<DamageType> GRAVITY_EXPLODE = key("gravity_explode");
    public static final ResourceKey<DamageType> GRAVITY_PRESS = key("gravity_press");
    public static final ResourceKey<DamageType> SEVERANCE = key("severance");
    public static final ResourceKey<DamageType> WATER_BLADE = key("water_blade");

    static {
        // In the game these types come from Tensura's data; here they are registered with the keys.
        Registry<DamageType> registry = Registry.lookupRegistryOrThrow(Registries.DAMAGE_TYPE);
        for (ResourceKey<DamageType> key : List.of(MAGIC_GENERIC, MAGICULE_POISON, GRAVITY_EXPLODE, GRAVITY_PRESS, SEVERANCE, WATER_BLADE)) {
            if (!registry.containsKey(key)) Registry.register(registry, key, new DamageType(key.location().getPath(), 0.1F));
        }
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }

    /** A source of this type whose attacker is the entity itself. */
    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity attacker) {
        return level.damageSources().source(type, attacker);
    }

    /** A source of this type dealt through a direct entity (e.g. a projectile) on behalf of its causing entity. */
    public static DamageSource getIndirectEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity direct, Entity causing) {
        return level.damageSources().source(type, direct, causing);
    }
}
