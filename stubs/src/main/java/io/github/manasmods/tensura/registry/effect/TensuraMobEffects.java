// Stand-in for Tensura's TensuraMobEffects: its effects, registered in the game's effect registry.
package io.github.manasmods.tensura.registry.effect;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.effect.ability.BeastTransformationEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TensuraMobEffects {
    private TensuraMobEffects() {}

    public static final RegistrySupplier<MobEffect> ANTI_MAGIC = register("anti_magic", MobEffectCategory.HARMFUL, 0x6A3FA0);
    public static final RegistrySupplier<MobEffect> ANTI_SKILL = register("anti_skill", MobEffectCategory.HARMFUL, 0x3F3FA0);
    public static final RegistrySupplier<MobEffect> BEAST_TRANSFORMATION = register("beast_transformation",
            () -> new BeastTransformationEffect(MobEffectCategory.BENEFICIAL, 0xA0522D));
    public static final RegistrySupplier<MobEffect> BURDEN = register("burden", MobEffectCategory.HARMFUL, 0x4B4B4B);
    public static final RegistrySupplier<MobEffect> CONFUSION = register("confusion", MobEffectCategory.HARMFUL, 0xB0A060);
    public static final RegistrySupplier<MobEffect> FEAR = register("fear", MobEffectCategory.HARMFUL, 0x202020);
    public static final RegistrySupplier<MobEffect> FRAGILITY = register("fragility", MobEffectCategory.HARMFUL, 0xC0C0C0);
    public static final RegistrySupplier<MobEffect> MAGICULE_POISON = register("magicule_poison", MobEffectCategory.HARMFUL, 0x7A2D8C);
    public static final RegistrySupplier<MobEffect> MAGIC_INTERFERENCE = register("magic_interference", MobEffectCategory.HARMFUL, 0x5050C0);
    public static final RegistrySupplier<MobEffect> MOVEMENT_INTERFERENCE = register("movement_interference", MobEffectCategory.HARMFUL, 0x505080);
    public static final RegistrySupplier<MobEffect> PARALYSIS = register("paralysis", MobEffectCategory.HARMFUL, 0xE0E040);
    public static final RegistrySupplier<MobEffect> PRESENCE_CONCEALMENT = register("presence_concealment", MobEffectCategory.BENEFICIAL, 0x8080A0);
    public static final RegistrySupplier<MobEffect> PROTECTION = register("protection", MobEffectCategory.BENEFICIAL, 0x40A0E0);
    public static final RegistrySupplier<MobEffect> SPATIAL_BLOCKADE = register("spatial_blockade", MobEffectCategory.HARMFUL, 0x3070C0);
    public static final RegistrySupplier<MobEffect> STRENGTHEN = register("strengthen", MobEffectCategory.BENEFICIAL, 0xE04040);

    /** The registered holder of an effect of this class. */
    public static Holder<MobEffect> getReference(RegistrySupplier<? extends MobEffect> effect) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.get());
    }

    private static RegistrySupplier<MobEffect> register(String name, MobEffectCategory category, int color) {
        return register(name, () -> new TensuraMobEffect(category, color));
    }

    private static RegistrySupplier<MobEffect> register(String name, Supplier<? extends MobEffect> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        MobEffect effect = Registry.register(BuiltInRegistries.MOB_EFFECT, id, factory.get());
        return RegistrySupplier.of(id, () -> effect);
    }

    /** Loads this class, so every effect above is registered. */
    public static void init() {}
}
