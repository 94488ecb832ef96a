// Stand-in for Architectury's EntityEvent: listener lists for living entity hooks (hurt).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface EntityEvent {
    Event<LivingHurt> LIVING_HURT = EventFactory.createEventResult(LivingHurt.class);

    @FunctionalInterface
    interface LivingHurt {
        /** An interrupting false result cancels the hurt. */
        EventResult hurt(LivingEntity entity, DamageSource source, float amount);
    }
}
