/*
 * Mod entry point that NeoForge constructs once with the mod's event bus and container. The
 * constructor registers the two server config specs, attaches each deferred register and the
 * player-attribute listener to the mod bus, and calls four static installers. It then subscribes
 * gameplay handlers on the global NeoForge bus, plus a naming callback on Tensura's own event. No
 * instance state is kept, and all of this work happens during construction, before any world
 * loads.
 */
package com.misaria;

import com.mojang.logging.LogUtils;
import com.misaria.command.MisariaCommands;
import com.misaria.compat.TensuraCompatibility;
import com.misaria.config.MisariaConfig;
import com.misaria.config.MisariaMagicRaceConfig;
import com.misaria.event.TechniqueProgressionHooks;
import com.misaria.event.MisariaProgressEvents;
import com.misaria.event.VoidWorldEvents;
import com.misaria.magic.TimeMagicRuntime;
import com.misaria.registry.MisariaAttributes;
import com.misaria.registry.MisariaItems;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaRaces;
import com.misaria.registry.MisariaSkills;
import com.misaria.util.SkillGrantService;

import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

@Mod("misaria")
public final class TensuraEvolved {
    public static final String MOD_ID = "misaria";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registry and attribute work goes on modBus because it belongs to loading. Living, player,
     * spawn and command events fire on NeoForge.EVENT_BUS during play, so their listeners are
     * added there.
     */
    public TensuraEvolved(IEventBus modBus, ModContainer container) {
        // Both specs are SERVER configs, each in its own file under a shared "misaria/" folder.
        // Keeping separate file names keeps the two specs from colliding in one TOML.
        container.registerConfig(ModConfig.Type.SERVER, MisariaConfig.SPEC, "misaria/core-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, MisariaMagicRaceConfig.SPEC, "misaria/magic-race-server.toml");
        MisariaAttributes.REGISTER.register(modBus);
        modBus.addListener(MisariaAttributes::addPlayerAttributes);
        MisariaSkills.REGISTER.register(modBus);
        MisariaMagics.REGISTER.register(modBus);
        MisariaRaces.REGISTER.register(modBus);
        MisariaItems.REGISTER.register(modBus);
        MisariaMobEffects.REGISTER.register(modBus);
        // These static installers run here, once per launch, so whatever they set up exists before
        // the first world loads.
        TechniqueProgressionHooks.register();
        SkillGrantService.registerProtectionHooks();
        TimeMagicRuntime.installSkillGuards();
        TensuraCompatibility.auditCommon();
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onMobEffectApplicable);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingHurt);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingHeal);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingTick);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(VoidWorldEvents::onSpawnPlacement);
        // Commands are built into the dispatcher each time RegisterCommandsEvent fires, not once
        // at construction.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> MisariaCommands.register(event.getDispatcher()));
        // Naming comes from Tensura's own event object rather than the NeoForge bus, so it is
        // registered through NAMING_EVENT.
        TensuraEntityEvents.NAMING_EVENT.register(MisariaProgressEvents::onTensuraNaming);
    }
}
