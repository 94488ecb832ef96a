/*
 * Tests the seven demon dragon stages. The first test sets each stage in turn and checks its
 * attribute bonuses against the live config, then removes the race. The second walks the evolution
 * requirements from essences and EP to the endgame criteria. The third checks the branch from Arch
 * Daemon, and the fourth checks flight. Changes to shared balance config are undone in finally
 * blocks, because the host and its config are shared by every test in the JVM.
 */
package com.misaria.feature.demondragon.race;

import com.misaria.TestHost;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForgeMod;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DemonDragonRaceTest {
    /**
     * Id of the stage's stat modifier, read back from armor and armor toughness.
     */
    private static final ResourceLocation STATS = ResourceLocation.fromNamespaceAndPath("misaria", "demon_dragon_stats");
    private static final ResourceLocation SOUL_HEALTH = ResourceLocation.fromNamespaceAndPath("misaria", "demon_dragon_soul_health");

    @Test
    void eachOfTheSevenStagesGivesItsOwnBonusesWhichFollowTheConfigAndLeaveWithTheRace() {
        ServerPlayer player = TestHost.join();
        // Baseline values with no race, compared against after each stage and after the race is
        // removed.
        double health = player.getAttributeValue(Attributes.MAX_HEALTH), armor = player.getAttributeValue(Attributes.ARMOR);
        for (int stage = 0; stage < 7; stage++) {
            RaceAPI.getRaceFrom(player).setRace(MisariaRaces.byStage(stage).get().createDefaultInstance(), false);
            // Values are read from the config at check time, so the asserts follow whatever the
            // config holds.
            MisariaMagicRaceConfig.Stage values = stageConfig(stage);
            assertEquals(health + values.healthBonus.get(), player.getAttributeValue(Attributes.MAX_HEALTH), 1.0E-6, "stage " + stage);
            assertEquals(values.armorBonus.get(), player.getAttribute(Attributes.ARMOR).getModifier(STATS).amount(), 1.0E-6);
            // Toughness is half the armor bonus: an armor bonus of 10 gives 5 toughness.
            assertEquals(values.armorBonus.get() * 0.5, player.getAttribute(Attributes.ARMOR_TOUGHNESS).getModifier(STATS).amount(), 1.0E-6);
            assertEquals(values.soulHealthBonus.get(), player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH).getModifier(SOUL_HEALTH).amount(), 1.0E-6);
            // Knockback resistance rises 0.1 per stage from 0.45 and is capped at 1.0: stage 0
            // gives 0.45, stage 5 gives 0.95, and stage 6 would give 1.05 but is held at 1.0.
            assertEquals(Math.min(1.0, 0.45 + stage * 0.1), player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1.0E-6);
            // The multiplier is one minus the stage's reduction: a reduction of 0.3 gives 0.7.
            assertEquals(1.0 - values.selfAftereffectReduction.get(), DemonDragonRace.aftereffectMultiplier(player), 1.0E-9);
        }

        // The loop leaves the player at stage 6, so changing the god entry affects the player's
        // current race.
        MisariaMagicRaceConfig.Stage god = stageConfig(6);
        god.healthBonus.set(123.0);
        try {
            // No call reapplies the bonus, so the new 123.0 shows only if a periodic update runs
            // within these 200 ticks.
            TestHost.server().tick(200);
            assertEquals(health + 123.0, player.getAttributeValue(Attributes.MAX_HEALTH), 1.0E-6, "reapplied within 200 ticks");
        } finally {
            // Put back even if the assertion fails, so later tests see 10_000.0.
            god.healthBonus.set(10_000.0);
        }
        // Clearing the race must take every bonus with it: health, armor and the aftereffect
        // multiplier return to the baseline.
        RaceAPI.getRaceFrom(player).setRace(null, false);
        assertEquals(health, player.getAttributeValue(Attributes.MAX_HEALTH));
        assertEquals(armor, player.getAttributeValue(Attributes.ARMOR));
        assertEquals(1.0, DemonDragonRace.aftereffectMultiplier(player));
    }

    @Test
    void stagesEvolveOnEpAndDragonEssenceThenOnEndgameCriteriaAndTheGodGainsFlight() {
        ServerPlayer player = TestHost.join();
        RaceAPI.getRaceFrom(player).setRace(MisariaRaces.LESSER_DEMON_DRAGON.get().createDefaultInstance(), false);
        // 750_000 maximum magicule is the EP used for the first evolution; the current pool is
        // never set here.
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(750_000);
        player.getStats().setValue(player, Stats.ITEM_USED.get(TensuraMobDropItems.DRAGON_ESSENCE.get()), 19);
        // All other requirements hold, so one missing essence alone blocks the evolution.
        assertFalse(evolve(player, MisariaRaces.DEMON_DRAGON.get()), "19 of 20 essences");
        player.getStats().setValue(player, Stats.ITEM_USED.get(TensuraMobDropItems.DRAGON_ESSENCE.get()), 20);
        // With the balance entry at index 1 switched off, the evolution is refused even though all
        // 20 essences are used.
        ServerBalanceConfig.race(1).allowEvolutionInto.set(false);
        try {
            assertFalse(evolve(player, MisariaRaces.DEMON_DRAGON.get()), "the next stage is switched off");
        } finally {
            ServerBalanceConfig.race(1).allowEvolutionInto.set(true);
        }
        assertTrue(evolve(player, MisariaRaces.DEMON_DRAGON.get()));
        assertTrue(SkillAPI.getSkillsFrom(player).getSkill(IntrinsicSkills.DRAGON_SKIN.get()).isPresent(), "stage skills");
        assertEquals(player.getMaxHealth(), player.getHealth(), "full refill");
        // The current magicule was never set, so reading 750_000 shows the evolution refilled it
        // to the maximum.
        assertEquals(750_000, TensuraStorages.getExistenceFrom(player).getMagicule(), 1.0E-6);

        // Jumps straight to Arch Demon Dragon to test the endgame criteria without evolving
        // through the stages in between.
        RaceAPI.getRaceFrom(player).setRace(MisariaRaces.ARCH_DEMON_DRAGON.get().createDefaultInstance(), false);
        assertFalse(evolve(player, MisariaRaces.DEMON_DRAGON_KING.get()), "none of the four criteria");
        TensuraStorages.getExistenceFrom(player).setName("Veldora");
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(2_000_000);
        // A name plus 2,000,000 EP meet two of the four criteria, which is enough for the king.
        assertTrue(evolve(player, MisariaRaces.DEMON_DRAGON_KING.get()), "named and 2M EP: two of four");
        assertTrue(SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.UNIVERSAL_PERCEPTION.get()).isPresent());

        RaceAPI.getRaceFrom(player).setRace(MisariaRaces.DEMON_DRAGON_LORD.get().createDefaultInstance(), false);
        TensuraStorages.getExistenceFrom(player).setTrueDemonLord(true);
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000_000);
        // The 20 dragon essences set earlier still count, so 479 daemon essences make 499
        // combined, one short.
        player.getStats().setValue(player, Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()), 479);
        assertFalse(evolve(player, MisariaRaces.DEMON_DRAGON_GOD.get()), "the god needs all four");
        player.getStats().setValue(player, Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()), 480);
        assertTrue(evolve(player, MisariaRaces.DEMON_DRAGON_GOD.get()), "20 dragon and 480 daemon essences count together");
        assertTrue(SkillAPI.getSkillsFrom(player).getSkill(MisariaMagics.FLIGHT.get()).isPresent());
        // The god is the last stage: no race is offered after it.
        assertTrue(RaceAPI.getRaceFrom(player).getRace().orElseThrow().getNextEvolutions(player).isEmpty());
    }

    @Test
    void anArchDaemonMayBranchIntoTheLineWhileTheBalanceAllowsIt() {
        ServerPlayer player = TestHost.join();
        // Starts from the base mod's Arch Daemon to check the branch into this line.
        RaceAPI.getRaceFrom(player).setRace(TensuraRaces.ARCH_DAEMON.get().createDefaultInstance(), false);
        ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElseThrow();
        assertTrue(race.getNextEvolutions(player).contains(MisariaRaces.LESSER_DEMON_DRAGON.get()));
        // Balance entry 0 switched off removes the lesser stage from the offers; it is switched
        // back on in finally.
        ServerBalanceConfig.race(0).allowEvolutionInto.set(false);
        try {
            assertFalse(race.getNextEvolutions(player).contains(MisariaRaces.LESSER_DEMON_DRAGON.get()));
        } finally {
            ServerBalanceConfig.race(0).allowEvolutionInto.set(true);
        }
    }

    @Test
    void theRacialAbilityTogglesFlightForSurvivalPlayersOnly() {
        ServerPlayer player = TestHost.join();
        // Greater Demon Dragon is used here for the racial ability.
        RaceAPI.getRaceFrom(player).setRace(MisariaRaces.GREATER_DEMON_DRAGON.get().createDefaultInstance(), false);
        ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElseThrow();
        // The first activation grants flight through the CREATIVE_FLIGHT attribute and starts
        // flying; the second takes both away.
        race.onActivateAbility(player);
        assertEquals(1.0, player.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT));
        assertTrue(player.getAbilities().flying);
        race.onActivateAbility(player);
        assertEquals(0.0, player.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT));
        assertFalse(player.getAbilities().flying);

        // In creative mode the activation leaves the attribute at 0.0.
        player.setGameMode(GameType.CREATIVE);
        race.onActivateAbility(player);
        assertEquals(0.0, player.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT), "creative players fly anyway");
    }

    /** What the host's evolution request does: the race must be offered next and its requirements met in full. */
    private static boolean evolve(ServerPlayer player, ManasRace next) {
        ManasRaceInstance current = RaceAPI.getRaceFrom(player).getRace().orElseThrow();
        // Both conditions must hold; the race is set only after they pass.
        if (!current.getNextEvolutions(player).contains(next) || ((TensuraRace) next).getEvolutionProgress(current, player) < 100.0F) return false;
        return RaceAPI.getRaceFrom(player).setRace(next.createDefaultInstance(), true);
    }

    private static MisariaMagicRaceConfig.Stage stageConfig(int stage) {
        MisariaMagicRaceConfig.DemonDragon c = MisariaMagicRaceConfig.VALUES.demonDragon;
        // Index 0 is the lesser stage and 6 the god, the same stage numbers the first test loops
        // over.
        return new MisariaMagicRaceConfig.Stage[]{c.lesser, c.demonDragon, c.greater, c.arch, c.king, c.lord, c.god}[stage];
    }
}
