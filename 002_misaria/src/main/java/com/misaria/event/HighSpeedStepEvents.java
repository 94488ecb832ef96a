/*
 * On the server, gives living entities whose movement speed reaches a configured threshold a
 * step-height bonus that lifts them to a configured minimum. The bonus is removed once their speed
 * drops below the threshold. The bonus is a single modifier under one fixed id, added and removed
 * through the owned-modifier helpers.
 */
package com.misaria.event;

import com.misaria.config.MisariaConfig;
import com.misaria.util.OwnedAttributeModifiers;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "misaria")
public final class HighSpeedStepEvents {
    private static final ResourceLocation STEP = ResourceLocation.fromNamespaceAndPath("misaria", "high_speed_step_height");

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Runs on the server only, once every 20 ticks, so attribute changes lag by up to a
        // second.
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide || entity.tickCount % 20 != 0) {
            return;
        }
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance step = entity.getAttribute(Attributes.STEP_HEIGHT);
        // Entities without either attribute are left alone.
        if (speed == null || step == null) {
            return;
        }
        boolean enabled = speed.getValue() >= MisariaConfig.VALUES.highSpeedStepThreshold.get();
        if (!enabled) {
            OwnedAttributeModifiers.remove(entity, Attributes.STEP_HEIGHT, STEP);
            return;
        }

        // Measure the step height without this mod's own bonus before topping it up.
        step.removeModifier(STEP);

        // With a minimum of 1.0 and a base step height of 0.6, the bonus is 0.4. With a base of
        // 1.2 it is 0, and reconcile is passed false as its condition.
        double required = Math.max(0.0D, MisariaConfig.VALUES.highSpeedMinimumStepHeight.get() - step.getValue());
        OwnedAttributeModifiers.reconcile(entity, Attributes.STEP_HEIGHT, STEP, required > 0.0D, required, AttributeModifier.Operation.ADD_VALUE);
    }

    private HighSpeedStepEvents() {
    }
}
