/*
 * Covers two client-start paths. In the first, the server sends a soul marker for a dead villager,
 * and the client turns it into a particle whose colour shows whether the priest can pay for the
 * resurrection. In the second, posting the client setup event to the mod's bus runs the
 * compatibility audit. Particle state is read by reflection from fields declared on Particle.
 */
package com.misaria.platform.client;

import com.misaria.TestHost;
import com.misaria.registry.MisariaParticles;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** What the loader's client events join: the particle providers (fed by what the server sends) and the client audit. */
class ClientStartTest {
    @Test
    void soulSightShowsADepartedSoulAsAMarkerThatRisesInItsOwnColourAndExpires() throws ReflectiveOperationException {
        ServerPlayer priest = TestHost.join();
        priest.setNoGravity(true);
        priest.moveTo(12200.5, 100, 12200.5, 0, 0);
        // The priest is connected as the client player so the server's marker reaches the client
        // particle engine.
        TestHost.connect(priest);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(priest);
        skills.learnSkill(MisariaSkills.ARCH_PRIEST.get());
        Villager villager = EntityType.VILLAGER.create(priest.level());
        villager.setNoGravity(true);
        villager.moveTo(12200.5, 100, 12202.5, 0, 0);
        priest.level().addFreshEntity(villager);
        // 1000 damage kills the villager, which leaves the departed soul.
        villager.hurt(villager.damageSources().generic(), 1000F);
        assertTrue(skills.handleSkillToggle(skills.getSkill(MisariaSkills.ARCH_PRIEST.get()).orElseThrow()));
        // Nine ticks for the server to send the marker and the client to make the particle.
        TestHost.server().tick(9);

        Minecraft minecraft = Minecraft.getInstance();
        // The newest particle is taken as the marker.
        Particle blue = last(minecraft);
        assertArrayEquals(new float[] {0.25F, 0.72F, 1.0F}, colour(blue), "the priest can afford the resurrection");
        double y = field(blue, "y");
        minecraft.particleEngine.tick();
        assertTrue(field(blue, "y") > y, "it rises");
        // Together with the tick above, these 18 outlast the marker's life, so the engine has
        // dropped it.
        for (int tick = 0; tick < 18; tick++) minecraft.particleEngine.tick();
        assertFalse(minecraft.particleEngine.getParticles().contains(blue), "18 ticks of life");
        // Added straight to the client level, this checks the provider for the unaffordable soul
        // type without a server round trip.
        minecraft.level.addParticle(MisariaParticles.SOUL_UNAFFORDABLE.get(), 0.0D, 70.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        assertArrayEquals(new float[] {1.0F, 0.16F, 0.12F}, colour(last(minecraft)));
    }

    @Test
    void theClientSetupRunsTheClientCompatibilityAudit() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        TestHost.server();
        try {
            // Auto-flush puts each printed line into the buffer at once.
            System.setErr(new PrintStream(log, true));
            ModList.get().getModContainerById("misaria").orElseThrow().getEventBus().post(new FMLClientSetupEvent());
        } finally {
            // Restoring in finally keeps stderr redirected only for the post, even when it throws.
            System.setErr(err);
        }
        assertTrue(log.toString().contains("audit passed for client hooks"), log.toString());
    }

    private static Particle last(Minecraft minecraft) {
        List<Particle> particles = minecraft.particleEngine.getParticles();
        return particles.get(particles.size() - 1);
    }

    private static float[] colour(Particle particle) throws ReflectiveOperationException {
        // Each colour channel comes back as a double and is narrowed to float for
        // assertArrayEquals.
        return new float[] {(float) field(particle, "rCol"), (float) field(particle, "gCol"), (float) field(particle, "bCol")};
    }

    private static double field(Particle particle, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at fields declared on Particle itself, where y and the
        // colour fields live; setAccessible lifts the access check.
        var field = Particle.class.getDeclaredField(name);
        field.setAccessible(true);
        // Going through Number lets the same reader return double coordinates and float colours.
        return ((Number) field.get(particle)).doubleValue();
    }
}
