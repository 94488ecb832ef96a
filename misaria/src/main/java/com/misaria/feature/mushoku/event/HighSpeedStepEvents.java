/*
 * On the server, every 20 ticks, this raises a living entity's step height to a configured minimum
 * while its movement speed is at or above a configured threshold. It does so through one named
 * additive modifier and removes that modifier when speed falls below the threshold. The bonus is
 * recomputed on each check against the current base step height.
 */
package com.misaria.feature.mushoku.event;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.combat.OwnedAttributeModifiers;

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
    private static final ResourceLocation STEP = ResourceLocation.fromNamespaceAndPath(
            "misaria",
            "high_speed_step_height"
    );

    private HighSpeedStepEvents() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Client worlds are skipped, and so is every tick whose count is not divisible by 20.
        if (!(event.getEntity() instanceof LivingEntity entity)
                || entity.level().isClientSide
                || entity.tickCount % 20 != 0) {
            return;
        }

        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance step = entity.getAttribute(Attributes.STEP_HEIGHT);

        if (speed == null || step == null) {
            return;
        }

        if (speed.getValue() < MisariaConfig.VALUES.highSpeedStepThreshold.get()) {
            OwnedAttributeModifiers.remove(entity, Attributes.STEP_HEIGHT, STEP);
            return;
        }

        // The modifier is removed first so getValue reads the height without the old bonus;
        // otherwise the bonus would be counted and the shortfall understated.
        step.removeModifier(STEP);
        // Example: with a minimum of 1.0 and a base of 0.6, missing is 0.4 and is added back. With
        // a base of 1.2, missing is 0 and false is passed as the keep flag.
        double missing = Math.max(
                0.0,
                MisariaConfig.VALUES.highSpeedMinimumStepHeight.get() - step.getValue()
        );

        OwnedAttributeModifiers.reconcile(
                entity,
                Attributes.STEP_HEIGHT,
                STEP,
                missing > 0.0,
                missing,
                AttributeModifier.Operation.ADD_VALUE
        );
    }
}
