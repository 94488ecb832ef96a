// Stand-in for Architectury's mod class: forwards the game's events to Architectury's listener lists.
package dev.architectury;

import dev.architectury.event.events.common.EntityEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@Mod("architectury")
public final class Architectury {
    public Architectury() {
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, event -> {
            if (EntityEvent.LIVING_HURT.invoker().hurt(event.getEntity(), event.getSource(), event.getAmount()).isFalse()) {
                event.setCanceled(true);
            }
        });
    }
}
