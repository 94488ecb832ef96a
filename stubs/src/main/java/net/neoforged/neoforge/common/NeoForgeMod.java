// Stand-in for NeoForge's NeoForgeMod: NeoForge's own registry entries (the creative-flight attribute).
package net.neoforged.neoforge.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;

public class NeoForgeMod {
    private static final ResourceLocation CREATIVE_FLIGHT_ID = ResourceLocation.fromNamespaceAndPath("neoforge", "creative_flight");

    static {
        // The attribute is put straight into the built-in registry when this class loads, if its
        // id is still free, not through NeoForge's deferred registration.
        if (!BuiltInRegistries.ATTRIBUTE.containsKey(CREATIVE_FLIGHT_ID)) {
            Registry.register(BuiltInRegistries.ATTRIBUTE, CREATIVE_FLIGHT_ID,
                    new RangedAttribute("neoforge.creative_flight", 0.0D, 0.0D, 1.0D).setSyncable(true));
        }
    }

    public static final DeferredHolder<Attribute, Attribute> CREATIVE_FLIGHT = DeferredHolder.create(Registries.ATTRIBUTE, CREATIVE_FLIGHT_ID);
}
