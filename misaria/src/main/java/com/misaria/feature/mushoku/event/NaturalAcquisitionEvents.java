/*
 * Before the server starts, this rewrites the reincarnation config. The listed unique skills
 * appear exactly once in both the starting and second skill pools, and one race id is stripped
 * from all six race lists. Then the configs are saved. If the config or its skill or race section
 * is null, it logs an error and changes nothing. Both helpers copy the source list and treat null
 * as empty, so each config field is replaced by a new mutable list.
 */
package com.misaria.feature.mushoku.event;

import com.misaria.bootstrap.TensuraEvolved;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

@EventBusSubscriber(modid = "misaria")
public final class NaturalAcquisitionEvents {
    /**
     * These are the skill ids forced into both skill pools, appended in this order.
     */
    private static final List<String> PUBLIC_UNIQUES = List.of(
            "misaria:quagmire",
            "misaria:dragon_king",
            "misaria:manipulator",
            "misaria:originator",
            "misaria:demonic_soul",
            "misaria:trickster",
            "misaria:fencer",
            "misaria:undead",
            "misaria:golden_shell",
            "misaria:water_saint",
            "misaria:adventurer",
            "misaria:arch_priest",
            "misaria:wizard",
            "misaria:crusader"
    );

    private NaturalAcquisitionEvents() {
    }

    @SubscribeEvent
    public static void configureNativePools(ServerAboutToStartEvent event) {
        ReincarnationConfig config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        if (config == null || config.Skills == null || config.Races == null) {
            TensuraEvolved.LOGGER.error(
                    "Tensura reincarnation configuration is unavailable; natural acquisition was not modified."
            );
            return;
        }

        config.Skills.startingSkills = reconcile(config.Skills.startingSkills, PUBLIC_UNIQUES);
        config.Skills.secondSkills = reconcile(config.Skills.secondSkills, PUBLIC_UNIQUES);

        String branchOnlyRace = "misaria:lesser_demon_dragon";
        config.Races.startingRaces = remove(config.Races.startingRaces, branchOnlyRace);
        config.Races.randomRaces = remove(config.Races.randomRaces, branchOnlyRace);
        config.Races.reincarnationRaces = remove(config.Races.reincarnationRaces, branchOnlyRace);
        config.Races.reincarnationRandomRaces = remove(config.Races.reincarnationRandomRaces, branchOnlyRace);
        config.Races.reincarnationRacesMastered = remove(config.Races.reincarnationRacesMastered, branchOnlyRace);
        config.Races.reincarnationRandomRacesMastered = remove(
                config.Races.reincarnationRandomRacesMastered,
                branchOnlyRace
        );

        // This is reached only after every list is replaced, so one save covers all edits.
        ConfigRegistry.saveAllConfigs();
    }

    /**
     * Every occurrence of the entries is removed, then each entry is appended once at the end,
     * which collapses duplicates and moves them after the other ids. Example: [a, misaria:wizard,
     * b, misaria:wizard] becomes [a, b] followed by the fourteen ids in list order. The contains
     * check only matters if entries itself repeats an id.
     */
    private static List<String> reconcile(List<String> source, List<String> entries) {
        List<String> result = new ArrayList<>(source == null ? List.of() : source);
        result.removeIf(entries::contains);
        for (String entry : entries) {
            if (!result.contains(entry)) {
                result.add(entry);
            }
        }

        return result;
    }

    private static List<String> remove(List<String> source, String entry) {
        List<String> result = new ArrayList<>(source == null ? List.of() : source);
        // Every matching occurrence is dropped, not just the first.
        result.removeIf(entry::equals);
        return result;
    }
}
