/*
 * Tests how Water Saint arts are discovered through play. Riptide Severance comes from a sword hit
 * high above the ground, and Endless Current from hitting two targets while moving. Stillwater
 * Formation comes from three flow counters taken without damage, Heavenfall Basin from a riposte
 * at half health, and River Cutting Horizon from a kill right after a sprint of thirty blocks or
 * more. Helpers join a saint holding an iron sword with the skill learned, lay a stone floor and
 * fetch the skill storage.
 */
package com.misaria.feature.water.data;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.water.data.WaterStyleData.Art.*;
import static com.misaria.feature.water.skill.WaterSaintSkillTest.target;
import static org.junit.jupiter.api.Assertions.*;

class WaterDiscoveryRuntimeTest {
    @Test
    void swordHitsHighAboveGroundDiscoverRiptideAndHitsOnTheMoveDiscoverEndlessCurrent() {
        ServerPlayer saint = saint(33000, 100), first = target(33000.5, 100, 33001.5), second = target(33001.5, 100, 33001.5);
        // The floor is laid and one tick is run before the hits whose ground check must see the
        // saint standing.
        floor(saint, 33000, 99, 33000);
        TestHost.server().tick(1);
        // A small z velocity makes the saint count as moving for the two hits that follow.
        saint.setDeltaMovement(new Vec3(0.0, 0.0, 0.3));
        saint.attack(first);
        assertFalse(WaterStyleData.hasArt(saint, RIPTIDE_SEVERANCE), "standing on the ground");
        assertFalse(WaterStyleData.hasArt(saint, ENDLESS_CURRENT), "one target so far");
        saint.attack(second);
        assertTrue(WaterStyleData.hasArt(saint, ENDLESS_CURRENT), "two targets struck while moving");
        assertTrue(saint.getReceivedMessages().stream().anyMatch(m -> m.getString().startsWith("Endless Current unlocked")));

        // This saint is at y 140 with no floor laid, so it is high above any ground when it hits.
        ServerPlayer high = saint(33100, 140), airborne = target(33100.5, 140, 33101.5);
        high.attack(airborne);
        assertTrue(WaterStyleData.hasArt(high, RIPTIDE_SEVERANCE));
        assertTrue(high.getReceivedMessages().stream().anyMatch(m -> m.getString().equals("Unlocked Riptide Severance!")));
        assertFalse(WaterStyleData.hasArt(high, ENDLESS_CURRENT), "one target at rest");
    }

    @Test
    void threeFlowCountersUntouchedDiscoverStillwaterAndARiposteAtHalfHealthHeavenfall() {
        ServerPlayer saint = saint(33200, 100), attacker = target(33200.5, 100, 33201.5);
        floor(saint, 33200, 99, 33200);
        ManasSkillInstance water = skills(saint).getSkill(MisariaSkills.WATER_SAINT.get()).orElseThrow();
        // Mode 0 raises the guard that turns incoming attacks into flow counters.
        skills(saint).handleSkillPress(water, 0, 0);
        attacker.attack(saint);
        attacker.attack(saint);
        // Damage after two counters restarts the count. The next attack then makes only one
        // counter, and two more are needed to reach three.
        saint.hurt(saint.damageSources().generic(), 1.0F);
        attacker.attack(saint);
        assertFalse(WaterStyleData.hasArt(saint, STILLWATER_FORMATION), "damage taken restarts the count");
        attacker.attack(saint);
        attacker.attack(saint);
        assertTrue(WaterStyleData.hasArt(saint, STILLWATER_FORMATION));
        assertFalse(WaterStyleData.hasArt(saint, HEAVENFALL_BASIN));

        // At exactly half of maximum health, the saint takes an attack and strikes back, and that
        // riposte discovers Heavenfall Basin.
        saint.setHealth(saint.getMaxHealth() / 2);
        attacker.attack(saint);
        saint.attack(attacker);
        assertTrue(WaterStyleData.hasArt(saint, HEAVENFALL_BASIN));
    }

    @Test
    void aSwordKillRightAfterAThirtyBlockSprintDiscoversHorizon() {
        ServerPlayer saint = saint(33300, 100), victim = target(33300.5, 100, 33345.5);
        victim.setHealth(1.0F);
        saint.setSprinting(true);
        // Sixteen ticks of 2.5 blocks make a 40-block sprint, well past thirty. It ends at z
        // 33340.5, five blocks from the one-health victim.
        for (int step = 1; step <= 16; step++) {
            saint.moveTo(33300.5, 100, 33300.5 + step * 2.5, 0, 0);
            TestHost.server().tick(1);
        }
        saint.attack(victim);
        assertTrue(victim.isDeadOrDying());
        assertTrue(WaterStyleData.hasArt(saint, RIVER_CUTTING_HORIZON));
    }

    /**
     * Joins a player at (at + 0.5, y, at + 0.5) without gravity, with an iron sword in the main
     * hand and Water Saint learned.
     */
    static ServerPlayer saint(int at, int y) {
        ServerPlayer saint = TestHost.join();
        saint.moveTo(at + 0.5, y, at + 0.5, 0, 0);
        saint.setNoGravity(true);
        saint.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        assertTrue(skills(saint).learnSkill(MisariaSkills.WATER_SAINT.get()));
        return saint;
    }

    /**
     * Lays a 7 by 7 stone square centred on (x, z) at height y, using block update flag 3.
     */
    private static void floor(ServerPlayer player, int x, int y, int z) {
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
            player.level().setBlock(new BlockPos(x + dx, y, z + dz), Blocks.STONE.defaultBlockState(), 3);
    }

    static SkillStorage skills(ServerPlayer player) {
        return (SkillStorage) SkillAPI.getSkillsFrom(player);
    }
}
