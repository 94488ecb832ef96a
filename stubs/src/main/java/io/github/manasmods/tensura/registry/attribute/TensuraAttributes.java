// Stand-in for Tensura's TensuraAttributes: its attributes, registered in the game's attribute registry.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class TensuraAttributes {
    private TensuraAttributes() {}

    private static final double HUGE = 1.0E12D;

    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 0.0D, 0.0D, HUGE);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 0.0D, 0.0D, HUGE);
    public static final Holder<Attribute> LIMITED_SPIRITUAL_MAX_MAGICULE = register("limited_spiritual_max_magicule", 0.0D, 0.0D, HUGE);
    public static final Holder<Attribute> LIMITED_SPIRITUAL_MAX_AURA = register("limited_spiritual_max_aura", 0.0D, 0.0D, HUGE);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0D, 0.0D, HUGE);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> AURA_REGENERATION_MULTIPLIER = register("aura_regeneration_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> MAGIC_COST_MULTIPLIER = register("magic_cost_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> CHANT_SPEED = register("chant_speed", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ABILITY_LEARNING_GAIN = register("ability_learning_gain", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> AUTO_MELEE_DODGE_CHANCE = register("auto_melee_dodge_chance", 0.0D, 0.0D, 100.0D);
    public static final Holder<Attribute> AUTO_PROJECTILE_DODGE_CHANCE = register("auto_projectile_dodge_chance", 0.0D, 0.0D, 100.0D);
    public static final Holder<Attribute> DODGE_NEGATE_CHANCE = register("dodge_negate_chance", 0.0D, 0.0D, 100.0D);
    public static final Holder<Attribute> MULTILAYER_BARRIER = register("multilayer_barrier", 0.0D, 0.0D, HUGE);
    public static final Holder<Attribute> PRESENCE_CONCEALMENT = register("presence_concealment", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> DARKNESS_BOOST = register("darkness_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> EARTH_BOOST = register("earth_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> FLAME_BOOST = register("flame_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> GRAVITY_BOOST = register("gravity_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> ILLUSION_BOOST = register("illusion_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> LIGHTNING_BOOST = register("lightning_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> LIGHT_BOOST = register("light_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> SOUND_BOOST = register("sound_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> SPACE_BOOST = register("space_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> WATER_BOOST = register("water_boost", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> WIND_BOOST = register("wind_boost", 0.0D, -1024.0D, 1024.0D);

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        Attribute attribute = new RangedAttribute("attribute.name.tensura." + name, defaultValue, min, max);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", name), attribute);
    }

    /** Loads this class, so every attribute above is registered. */
    public static void init() {}
}
