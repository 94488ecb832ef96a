/*
 * Before the server starts, adds this mod's unique skills and entry race to the reincarnation
 * config's starting-skill and race pools, or removes them, depending on the natural acquisition
 * switch. Each pool field is replaced by a reconciled copy, so the result depends only on the
 * current setting and not on what earlier runs left behind.
 */
package com.misaria.event;

import com.misaria.config.MisariaConfig;

import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.menu.ReincarnationMenu;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

@EventBusSubscriber(modid = "misaria")
public final class NaturalAcquisitionEvents {
    /**
     * These nine skill ids go only into the starting-skill pool. The single entry race goes into
     * all six race pools.
     */
    private static final List<String> UNIQUES = List.of(
            "misaria:quagmire", "misaria:dragon_king", "misaria:manipulator",
            "misaria:originator", "misaria:demonic_soul", "misaria:trickster",
            "misaria:fencer", "misaria:undead", "misaria:golden_shell"
    );
    private static final String ENTRY_RACE = "misaria:lesser_demon_dragon";

    @SubscribeEvent
    public static void configureNativePools(ServerAboutToStartEvent event) {
        boolean enabled = MisariaConfig.VALUES.enableNaturalAcquisition.get();
        // The shared reincarnation config object is changed in place, so the new lists apply to
        // anything reading it afterwards.
        var config = ReincarnationMenu.CONFIG;
        config.Skills.startingSkills = reconcile(config.Skills.startingSkills, UNIQUES, enabled);
        ReincarnationConfig.Races races = config.Races;
        races.startingRaces = reconcile(races.startingRaces, List.of(ENTRY_RACE), enabled);
        races.randomRaces = reconcile(races.randomRaces, List.of(ENTRY_RACE), enabled);
        races.reincarnationRaces = reconcile(races.reincarnationRaces, List.of(ENTRY_RACE), enabled);
        races.reincarnationRandomRaces = reconcile(races.reincarnationRandomRaces, List.of(ENTRY_RACE), enabled);
        races.reincarnationRacesMastered = reconcile(races.reincarnationRacesMastered, List.of(ENTRY_RACE), enabled);
        races.reincarnationRandomRacesMastered = reconcile(races.reincarnationRandomRacesMastered, List.of(ENTRY_RACE), enabled);
    }

    /**
     * Strips the entries first and re-adds them only when enabled. Repeated runs never duplicate
     * entries, and disabling removes them. A null source counts as empty. With enabled, ["a",
     * "misaria:x"] becomes ["a", "misaria:x"], with the entries moved to the end.
     */
    private static List<String> reconcile(List<String> source, List<String> entries, boolean enabled) {
        // Working on a copy leaves the source list untouched, even when it cannot be modified.
        List<String> result = new ArrayList<>(source == null ? List.of() : source);
        // Every matching occurrence is removed, so with the switch off, ["misaria:fencer", "a",
        // "misaria:fencer"] becomes ["a"].
        result.removeIf(entries::contains);
        if (enabled) {
            result.addAll(entries);
        }
        return result;
    }

    private NaturalAcquisitionEvents() {
    }
}
