/*
 * Declares two player attributes in a deferred register and attaches both to the player entity
 * type when the attribute-modification event fires.
 */
package com.misaria.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Player integration attributes. */
public final class MisariaAttributes {
    /**
     * Every ID here lives under the misaria namespace.
     */
    public static final DeferredRegister<Attribute> REGISTER =
            DeferredRegister.create(BuiltInRegistries.ATTRIBUTE, "misaria");

    /**
     * Defaults to 0 and is clamped to the range 0 to one billion; syncable, so the server sends
     * its value to clients.
     */
    public static final DeferredHolder<Attribute, Attribute> SOUL_HEALTH = REGISTER.register(
            "soul_health", () -> new RangedAttribute(
                    "attribute.misaria.soul_health", 0.0D, 0.0D, 1_000_000_000.0D).setSyncable(true));

    /**
     * Defaults to 1 within the range 0 to 1000, also synced to clients.
     */
    public static final DeferredHolder<Attribute, Attribute> LEARNING_SPEED = REGISTER.register(
            "learning_speed", () -> new RangedAttribute(
                    "attribute.misaria.learning_speed", 1.0D, 0.0D, 1000.0D).setSyncable(true));

    private MisariaAttributes() {}

    /**
     * This static handler fires only once the class is registered on the bus that posts
     * EntityAttributeModificationEvent, and REGISTER must also be attached so the holders are
     * bound.
     */
    @SubscribeEvent
    public static void addPlayerAttributes(EntityAttributeModificationEvent event) {
        event.add(EntityType.PLAYER, SOUL_HEALTH);
        event.add(EntityType.PLAYER, LEARNING_SPEED);
    }
}
