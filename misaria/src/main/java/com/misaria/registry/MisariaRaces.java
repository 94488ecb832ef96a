/*
 * Registers seven demon-dragon races as separate DemonDragonRace instances, one per Stage
 * constant. byStage turns a numeric stage into the matching holder.
 */
package com.misaria.registry;

import com.misaria.feature.demondragon.race.DemonDragonRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.impl.RaceRegistry;

import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MisariaRaces {
    public static final DeferredRegister<ManasRace> REGISTER =
            DeferredRegister.create(RaceRegistry.KEY, "misaria");

    /**
     * The first holder declared here is case 0 in byStage, and each later one takes the next
     * number.
     */
    public static final DeferredHolder<ManasRace, DemonDragonRace> LESSER_DEMON_DRAGON =
            REGISTER.register("lesser_demon_dragon", () -> new DemonDragonRace(DemonDragonRace.Stage.LESSER));
    public static final DeferredHolder<ManasRace, DemonDragonRace> DEMON_DRAGON =
            REGISTER.register("demon_dragon", () -> new DemonDragonRace(DemonDragonRace.Stage.DEMON_DRAGON));
    public static final DeferredHolder<ManasRace, DemonDragonRace> GREATER_DEMON_DRAGON =
            REGISTER.register("greater_demon_dragon", () -> new DemonDragonRace(DemonDragonRace.Stage.GREATER));
    public static final DeferredHolder<ManasRace, DemonDragonRace> ARCH_DEMON_DRAGON =
            REGISTER.register("arch_demon_dragon", () -> new DemonDragonRace(DemonDragonRace.Stage.ARCH));
    public static final DeferredHolder<ManasRace, DemonDragonRace> DEMON_DRAGON_KING =
            REGISTER.register("demon_dragon_king", () -> new DemonDragonRace(DemonDragonRace.Stage.KING));
    public static final DeferredHolder<ManasRace, DemonDragonRace> DEMON_DRAGON_LORD =
            REGISTER.register("demon_dragon_lord", () -> new DemonDragonRace(DemonDragonRace.Stage.LORD));
    public static final DeferredHolder<ManasRace, DemonDragonRace> DEMON_DRAGON_GOD =
            REGISTER.register("demon_dragon_god", () -> new DemonDragonRace(DemonDragonRace.Stage.GOD));

    /**
     * Maps 0 through 6 to the holders in the order declared above, so 3 gives ARCH_DEMON_DRAGON
     * and 6 gives DEMON_DRAGON_GOD. Any other value, such as -1 or 7, throws
     * IllegalArgumentException carrying that value. It returns the holder, not the race, so
     * callers call get() only after registration has run.
     */
    public static DeferredHolder<ManasRace, DemonDragonRace> byStage(int ordinal) {
        return switch (ordinal) {
            case 0 -> LESSER_DEMON_DRAGON;
            case 1 -> DEMON_DRAGON;
            case 2 -> GREATER_DEMON_DRAGON;
            case 3 -> ARCH_DEMON_DRAGON;
            case 4 -> DEMON_DRAGON_KING;
            case 5 -> DEMON_DRAGON_LORD;
            case 6 -> DEMON_DRAGON_GOD;
            default -> throw new IllegalArgumentException("Invalid Demon-Dragon stage " + ordinal);
        };
    }

    private MisariaRaces() {}
}
