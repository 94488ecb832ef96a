/*
 * Wires the whole mod together once, when NeoForge builds this @Mod class and passes in the mod
 * event bus and the container. The constructor first registers the two server configs and installs
 * high-health support. It then attaches each content registry and each network-registration
 * listener to the mod bus, and calls the static hook installers of several features. Next it runs
 * the compatibility audit. Last, it subscribes gameplay handlers on NeoForge.EVENT_BUS, plus one
 * callback on Tensura's own naming event. The class keeps no state apart from its two constants.
 */
package com.misaria.bootstrap;

import com.mojang.logging.LogUtils;
import com.misaria.feature.gravity.network.GravityBoulderNetwork;
import com.misaria.feature.gravity.network.GravityFragmentNetwork;
import com.misaria.feature.konosuba.network.FaithNetwork;
import com.misaria.feature.mushoku.adaptation.network.AdaptationRegistryNetwork;
import com.misaria.feature.mushoku.event.TechniqueProgressionHooks;
import com.misaria.feature.time.magic.TimeMagicRuntime;
import com.misaria.feature.time.network.TimeRadiusNetwork;
import com.misaria.feature.voidstorage.event.VoidWorldEvents;
import com.misaria.feature.water.event.WaterStyleEvents;
import com.misaria.feature.water.network.WaterDiscoveryNetwork;
import com.misaria.platform.command.MisariaCommands;
import com.misaria.platform.compat.TensuraCompatibility;
import com.misaria.platform.config.PickpocketConfig;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.platform.event.MisariaProgressEvents;
import com.misaria.registry.MisariaAttributes;
import com.misaria.registry.MisariaEntities;
import com.misaria.registry.MisariaItems;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaMenus;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaParticles;
import com.misaria.registry.MisariaRaces;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.combat.HighHealthSupport;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.vfx.network.SwordCutNetwork;

import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

@Mod(TensuraEvolved.MOD_ID)
public final class TensuraEvolved {
    public static final String MOD_ID = "misaria";
    /**
     * Shared static logger that other classes can reach through TensuraEvolved.LOGGER.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public TensuraEvolved(final IEventBus modBus, final ModContainer container) {
        ServerBalanceConfig.register(container);
        // SERVER-type configs load per world when a server starts, so PickpocketConfig values
        // cannot be read from inside this constructor. The path is relative to that config
        // location.
        container.registerConfig(
                ModConfig.Type.SERVER,
                PickpocketConfig.SPEC,
                "misaria/skills/pickpocket-rules.toml");
        HighHealthSupport.install();

        // Each REGISTER is handed the mod bus so its entries are created in the registry phase.
        MisariaAttributes.REGISTER.register(modBus);
        // addListener takes the event type from the method reference's parameter, so no event
        // class is named here.
        modBus.addListener(MisariaAttributes::addPlayerAttributes);
        MisariaSkills.REGISTER.register(modBus);
        MisariaMagics.REGISTER.register(modBus);
        MisariaRaces.REGISTER.register(modBus);
        MisariaItems.REGISTER.register(modBus);
        MisariaMobEffects.REGISTER.register(modBus);
        MisariaMenus.REGISTER.register(modBus);
        MisariaEntities.REGISTER.register(modBus);
        MisariaParticles.REGISTER.register(modBus);
        // Network listeners go on the mod bus, not the game bus, because payload registration is a
        // mod-bus event. Their order has no visible effect here.
        modBus.addListener(TimeRadiusNetwork::register);
        modBus.addListener(GravityFragmentNetwork::register);
        modBus.addListener(FaithNetwork::register);
        modBus.addListener(SwordCutNetwork::register);
        modBus.addListener(GravityBoulderNetwork::register);
        modBus.addListener(WaterDiscoveryNetwork::register);
        modBus.addListener(AdaptationRegistryNetwork::register);

        // These calls install hooks directly in feature code rather than through a bus listener.
        TechniqueProgressionHooks.register();
        WaterStyleEvents.registerSkillHooks();
        SkillGrantService.registerProtectionHooks();
        TimeMagicRuntime.installSkillGuards();

        // Runs after every registry and hook above is in place.
        TensuraCompatibility.auditCommon();

        // Gameplay events fire on NeoForge.EVENT_BUS. All of these listen at NORMAL priority
        // except onBlockDrops.
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingExperienceDrop);
        // HIGH priority makes onBlockDrops run before NORMAL listeners, so it acts on block drops
        // before they see them.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, MisariaProgressEvents::onBlockDrops);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onMobEffectApplicable);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingHurt);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingHeal);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onLivingTick);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(MisariaProgressEvents::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(VoidWorldEvents::onSpawnPlacement);
        // The lambda names RegisterCommandsEvent explicitly, since addListener needs a concrete
        // parameter type to work out which event to listen for.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                MisariaCommands.register(event.getDispatcher()));
        // Tensura's naming event has its own register method and is not part of the NeoForge bus.
        TensuraEntityEvents.NAMING_EVENT.register(MisariaProgressEvents::onTensuraNaming);
    }
}
