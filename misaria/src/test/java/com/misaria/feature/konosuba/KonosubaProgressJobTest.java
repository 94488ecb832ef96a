/*
 * Checks that kills feed the Adventurer's evolution counters. A kill from behind adds to the
 * rear-kill count, a boss kill adds to the boss count, and the checkEvoConditions command reports
 * both totals.
 */
package com.misaria.feature.konosuba;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class KonosubaProgressJobTest {
    @Test
    void killsFromBehindAndBossesCountTowardTheAdventurersEvolution() {
        ServerPlayer player = TestHost.join();
        player.setNoGravity(true);
        player.moveTo(12800.5, 100, 12800.5, 0, 0);
        // A base attack of 5000 makes each single hit a kill.
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(5000);
        SkillAPI.getSkillsFrom(player).learnSkill(MisariaSkills.ADVENTURER.get());
        // Both face away from the player, so the hits land from behind.
        player.attack(spawn(EntityType.VILLAGER, player, 12802.5));
        player.attack(spawn(EntityType.WITHER, player, 12802.5));
        // The wither also counts as a rear kill, giving two in total, and it is the one boss.
        assertEquals(2, KonosubaData.count(player, KonosubaData.REAR_KILLS));
        assertEquals(1, KonosubaData.count(player, "adventurer_bosses"));
        // Each report line shows a count followed by a slash and the requirement, so only the
        // prefix up to the slash is matched.
        String conditions = TestHost.run(player, "misaria checkEvoConditions adventurer");
        assertTrue(conditions.contains("Enemies defeated from behind: 2/"), conditions);
        assertTrue(conditions.contains("Bosses defeated: 1/"), conditions);
    }

    /**
     * Places a floating mob at the player's x and height and the given z, with body and head yaw 0
     * so it looks in +z, the same way as the player.
     */
    private static LivingEntity spawn(EntityType<? extends LivingEntity> type, ServerPlayer near, double z) {
        LivingEntity entity = type.create(near.level());
        entity.setNoGravity(true);
        entity.moveTo(near.getX(), near.getY(), z, 0, 0);
        entity.setYHeadRot(0);
        near.level().addFreshEntity(entity);
        return entity;
    }
}
