/*
 * Appends the lesser demon dragon race to the list of evolutions a race instance reports, after
 * the original getNextEvolutions has built that list. Arch daemons are offered the branch
 * outright. Races tagged as demon dragon entry races are offered it only while the entity's
 * maximum EP lies inside the configured optional range. Natural acquisition, the demon dragon race
 * toggle and the server balance allowEvolutionInto flag must all permit it.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.demondragon.race.DemonDragonRace;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaRaces;
import com.misaria.registry.MisariaTags;
import com.misaria.shared.progression.EpQueries;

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
    @Inject(method = "getNextEvolutions", at = @At("RETURN"), cancellable = true)
    private void misaria$addDemonDragonBranch(
        LivingEntity entity, CallbackInfoReturnable<List<ManasRace>> callback) {
        ManasRaceInstance self = (ManasRaceInstance) (Object) this;
        // The original list is kept when natural acquisition is off, the race is already a demon
        // dragon race, or the demon dragon race is disabled.
        if (!MisariaConfig.VALUES.enableNaturalAcquisition.get()
                || self.getRace() instanceof DemonDragonRace
                || !MisariaMagicRaceConfig.VALUES.demonDragon.enabled.get()) return;

        boolean archDaemon = self.getRace() == TensuraRaces.ARCH_DAEMON.get();
        double ep = EpQueries.maximum(entity);
        // Both EP bounds are inclusive. With a range of 1000 to 5000, an EP of exactly 5000
        // qualifies while 5001 does not.
        boolean optional = self.is(MisariaTags.DEMON_DRAGON_ENTRY_RACES)
            && ep >= MisariaMagicRaceConfig.VALUES.demonDragon.optionalEntryMinEp.get()
            && ep <= MisariaMagicRaceConfig.VALUES.demonDragon.optionalEntryMaxEp.get();
        if ((archDaemon || optional)
                && ServerBalanceConfig.race(0).allowEvolutionInto.get()) {
            // The returned list is copied into a mutable one before adding. The contains check
            // keeps the branch from appearing twice, and List.copyOf hands back an unmodifiable
            // result.
            List<ManasRace> result = new ArrayList<>(callback.getReturnValue());
            ManasRace branch = MisariaRaces.LESSER_DEMON_DRAGON.get();
            if (!result.contains(branch)) result.add(branch);
            callback.setReturnValue(List.copyOf(result));
        }
    }
}
