/*
 * Captures what the Tensura compatibility audits print to standard error and checks that both the
 * common and the client audit report success. It also checks that the MANIPULATOR skill charms a
 * villager within Tensura's Charm range of 10 blocks and leaves one at 15 blocks unowned.
 */
package com.misaria.platform.compat;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TensuraCompatibilityTest {
    @Test
    void theAuditFindsEveryHookItExpectsOnThisTensura() {
        // Makes sure the shared server is running before the audits are called.
        TestHost.server();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for an autoflushing buffer so the audit lines can be searched. It
        // is restored in finally so a failing audit does not leave later tests logging into the
        // buffer.
        System.setErr(new PrintStream(log, true));
        try {
            TensuraCompatibility.auditCommon();
            TensuraCompatibility.auditClient();
        } finally {
            System.setErr(err);
        }
        // The log is also the assertion message, so a failure shows what the audit actually
        // printed.
        assertTrue(log.toString().contains("audit passed for common hooks on version 2.0.1.1"), log.toString());
        assertTrue(log.toString().contains("audit passed for client hooks"), log.toString());
    }

    @Test
    void manipulatorsCharmReachesAsFarAsTensurasOwnCharm() {
        ServerPlayer player = TestHost.join();
        // Coordinates not used by the other tests here, so villagers they spawn stay out of reach.
        player.moveTo(19000.5, 100, 19000.5, 0, 0);
        EnergyHelper.setMaxMagicule(player, 1000);
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.MANIPULATOR.get());
        // The far villager stands 15 blocks away, and the near one is spawned only after the first
        // press. The first press therefore has only the out-of-range target available.
        Villager far = villager(player, 15), near;
        skills.handleSkillPress(skills.getSkill(MisariaSkills.MANIPULATOR.get()).orElseThrow(), 0, 0);
        assertNull(TensuraStorages.getExistenceFrom(far).getPermanentOwner(), "beyond Charm's range of 10");
        near = villager(player, 8);
        skills.handleSkillPress(skills.getSkill(MisariaSkills.MANIPULATOR.get()).orElseThrow(), 0, 0);
        // The second press finds the villager 8 blocks away and makes the player its permanent
        // owner.
        assertEquals(player.getUUID(), TensuraStorages.getExistenceFrom(near).getPermanentOwner());
    }

    /**
     * Spawns a villager at the player's position shifted distance blocks along +Z and adds it to
     * the player's level.
     */
    private static Villager villager(ServerPlayer player, int distance) {
        Villager villager = EntityType.VILLAGER.create(player.level());
        villager.moveTo(player.getX(), player.getY(), player.getZ() + distance, 0, 0);
        player.level().addFreshEntity(villager);
        return villager;
    }
}
