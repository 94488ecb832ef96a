/*
 * Checks that the client side counts the local player's used dragon essences toward the next demon
 * dragon stage's evolution progress.
 */
package com.misaria.feature.demondragon.client;

import com.misaria.TestHost;
import com.misaria.registry.MisariaRaces;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.stats.Stats;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DemonDragonClientProgressTest {
    @Test
    void theClientCountsTheLocalPlayersDragonEssencesTowardTheNextStage() {
        LocalPlayer player = TestHost.connect(TestHost.join());
        ManasRaceInstance lesser = MisariaRaces.LESSER_DEMON_DRAGON.get().createDefaultInstance();
        TensuraRace next = (TensuraRace) MisariaRaces.DEMON_DRAGON.get();
        // Progress is read before the stat is set, so the assertion sees only the essences' share
        // and not what other requirements already add.
        float without = next.getEvolutionProgress(lesser, player);
        // Sets the ITEM_USED stat for dragon essence on the client copy's own stats.
        player.getStats().setValue(player, Stats.ITEM_USED.get(TensuraMobDropItems.DRAGON_ESSENCE.get()), 10);
        assertEquals(25.0F, next.getEvolutionProgress(lesser, player) - without, 1e-4, "10 of 20 essences, half the weight");
    }
}
