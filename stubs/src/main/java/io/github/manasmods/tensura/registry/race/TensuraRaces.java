// Stand-in for Tensura's TensuraRaces: the races the add-on reads, registered in ManasCore's race registry.
package io.github.manasmods.tensura.registry.race;

import com.mojang.datafixers.util.Pair;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.storage.Alignment;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraRaces {
    private TensuraRaces() {}

    public static final RegistrySupplier<TensuraRace> DEVIL_LORD = register("devil_lord",
            new DaemonRace(ManasRace.Difficulty.EXTREME, 500_000, 1_000_000, 1_000_000, 2_000_000, () -> null));
    public static final RegistrySupplier<TensuraRace> DAEMON_LORD = register("daemon_lord",
            new DaemonRace(ManasRace.Difficulty.HARD, 200_000, 300_000, 400_000, 600_000, TensuraRaces.DEVIL_LORD));
    public static final RegistrySupplier<TensuraRace> ARCH_DAEMON = register("arch_daemon",
            new DaemonRace(ManasRace.Difficulty.HARD, 50_000, 100_000, 100_000, 200_000, TensuraRaces.DAEMON_LORD));
    public static final RegistrySupplier<TensuraRace> GREATER_DAEMON = register("greater_daemon",
            new DaemonRace(ManasRace.Difficulty.INTERMEDIATE, 5_000, 10_000, 10_000, 20_000, TensuraRaces.ARCH_DAEMON));
    public static final RegistrySupplier<TensuraRace> LESSER_DAEMON = register("lesser_daemon",
            new DaemonRace(ManasRace.Difficulty.EASY, 1_000, 2_000, 2_000, 4_000, TensuraRaces.GREATER_DAEMON));

    /** A daemon race: its energy ranges and the race it evolves into. */
    private static final class DaemonRace extends TensuraRace {
        private final Pair<Double, Double> auraRange;
        private final Pair<Double, Double> magiculeRange;
        private final Supplier<? extends ManasRace> evolution;

        DaemonRace(Difficulty difficulty, double minAura, double maxAura, double minMagicule, double maxMagicule,
                   Supplier<? extends ManasRace> evolution) {
            super(difficulty);
            this.auraRange = Pair.of(minAura, maxAura);
            this.magiculeRange = Pair.of(minMagicule, maxMagicule);
            this.evolution = evolution;
        }

        @Override public Pair<Double, Double> getBaseAuraRange() { return auraRange; }
        @Override public Pair<Double, Double> getBaseMagiculeRange() { return magiculeRange; }
        @Override public Alignment getAlignment() { return Alignment.NEUTRAL; }
        @Override public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return evolution.get(); }
    }

    private static RegistrySupplier<TensuraRace> register(String name, TensuraRace race) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        Registry.register(RaceRegistry.RACES, id, race);
        return RegistrySupplier.of(id, () -> race);
    }

    /** Loads this class, so every race above is registered. */
    public static void init() {}
}
