/*
 * Runs the arch priest's faith pool on a live test server: spending from it, regenerating it from
 * subordinates each second, saving the subordinate census with the overworld's data and dropping
 * the dead from it. Each assertion reads the faith left by the step before, so the steps must stay
 * in this order.
 */
package com.misaria.feature.konosuba;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FaithJobTest {
    @Test
    void subordinatesRegenerateFaithAndTheCensusIsSavedWithTheWorld() throws IOException {
        ServerPlayer priest = TestHost.join();
        SkillAPI.getSkillsFrom(priest).learnSkill(MisariaSkills.ARCH_PRIEST.get());
        assertTrue(FaithService.consume(priest, 50.0));
        // After the first spend the pool holds 50, so 50.1 is refused and leaves it untouched.
        assertFalse(FaithService.consume(priest, 50.1), "more than is left");
        TestHost.server().tick(20);
        // Twenty ticks is one second, and without subordinates the pool does not grow.
        assertEquals(50.0, FaithService.current(priest), 1e-9, "no subordinates, no faith");

        Villager follower = EntityType.VILLAGER.create(priest.level());
        // Setting the permanent owner before the villager enters the world makes it a subordinate,
        // and the next tick lets the census count it.
        TensuraStorages.getExistenceFrom(follower).setPermanentOwner(priest.getUUID());
        priest.level().addFreshEntity(follower);
        TestHost.server().tick(1);
        assertEquals(1, FaithSubordinateCensus.count(priest));
        double before = FaithService.current(priest);
        TestHost.server().tick(20);
        assertEquals(before + 0.25, FaithService.current(priest), 1e-9, "0.25 faith a second for one subordinate");

        ServerLevel overworld = TestHost.server().overworld();
        overworld.getDataStorage().save();
        Path file = overworld.getDataStorage().getDataFile("misaria_faith_subordinates");
        // The saved census maps each follower UUID, as a string key, to its owner UUID under
        // data/Entries.
        CompoundTag entries = NbtIo.readCompressed(file).getCompound("data").getCompound("Entries");
        assertEquals(priest.getUUID(), entries.getUUID(follower.getUUID().toString()));

        follower.hurt(follower.damageSources().generic(), 1000F);
        assertEquals(0, FaithSubordinateCensus.count(priest), "the dead leave the census");
    }
}
