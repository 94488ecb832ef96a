// Stand-in for Tensura's TensuraEntityEvents: listener lists fired when an entity is named or force-tamed.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public interface TensuraEntityEvents {
    Event<NamingEvent> NAMING_EVENT = EventFactory.createEventResult(NamingEvent.class);
    Event<ForceTameEvent> FORCE_TAME_EVENT = EventFactory.createEventResult(ForceTameEvent.class);

    @FunctionalInterface
    interface NamingEvent {
        EventResult naming(LivingEntity target, Player player, Changeable<Double> magiculeCost, Changeable<Double> epCost,
                           Changeable<RequestNamingMenuPacket.NamingType> namingType, Changeable<String> name);
    }

    @FunctionalInterface
    interface ForceTameEvent {
        EventResult tame(LivingEntity target, LivingEntity tamer, boolean permanent);
    }
}
