/*
 * Adds the Lesser Demon Dragon race to the list of next evolutions that a race instance reports.
 * This happens only when natural acquisition and the Demon Dragon race are both enabled, and the
 * entity's current race is not already a DemonDragonRace. It also needs one of two routes: the
 * race is Arch Daemon, or the race carries the entry tag and the entity's maximum EP is within the
 * configured range.
 */
package com.misaria.mixin;

import com.misaria.config.MisariaConfig;
import com.misaria.config.MisariaMagicRaceConfig;
import com.misaria.data.MisariaTags;
import com.misaria.race.DemonDragonRace;
import com.misaria.registry.MisariaRaces;
import com.misaria.util.EpQueries;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasRaceInstance.class, remap = false)
public abstract class DemonDragonEvolutionMixin {
    /**
     * Injected at RETURN so the original list of evolutions is available to extend rather than
     * replace.
     */
    @Inject(method = "getNextEvolutions", at = @At("RETURN"), cancellable = true)
    private void misaria$addDemonDragonBranch(LivingEntity entity, CallbackInfoReturnable<List<ManasRace>> cir) {
        ManasRaceInstance self = (ManasRaceInstance) (Object) this;
        if (!MisariaConfig.VALUES.enableNaturalAcquisition.get()) return;
        // Races that are already Demon Dragon variants never get the entry branch again.
        if (self.getRace() instanceof DemonDragonRace) return;
        if (!MisariaMagicRaceConfig.VALUES.demonDragon.enabled.get()) return;

        boolean archDaemon = self.getRace() == TensuraRaces.ARCH_DAEMON.get();
        double ep = EpQueries.maximum(entity);
        // Both bounds are inclusive; an entity outside either one, or a race without the tag,
        // takes this route only if it is Arch Daemon.
        boolean optionalTagged = self.is(MisariaTags.DEMON_DRAGON_ENTRY_RACES)
                && ep >= MisariaMagicRaceConfig.VALUES.demonDragon.optionalEntryMinEp.get()
                && ep <= MisariaMagicRaceConfig.VALUES.demonDragon.optionalEntryMaxEp.get();
        if (!archDaemon && !optionalTagged) return;

        // Copies into an ArrayList because the returned list may not be modifiable; the contains
        // check avoids a duplicate entry, and the result is returned unmodifiable.
        List<ManasRace> result = new ArrayList<>(cir.getReturnValue());
        ManasRace branch = MisariaRaces.LESSER_DEMON_DRAGON.get();
        if (!result.contains(branch)) result.add(branch);
        cir.setReturnValue(List.copyOf(result));
    }
}
