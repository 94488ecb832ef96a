package com.misaria.platform.client;

import com.misaria.TestHost;
import com.misaria.registry.MisariaParticles;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** What the loader's client events join: the particle providers and the client audit. */
class ClientStartTest {
    @Test
    void soulMarkersRiseInTheirOwnColourAndExpire() throws ReflectiveOperationException {
        TestHost.connect(TestHost.join());
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level.addParticle(MisariaParticles.SOUL_AFFORDABLE.get(), 0.0D, 70.0D, 0.0D, 0.0D, -1.0D, 0.0D);
        Particle blue = last(minecraft);
        minecraft.level.addParticle(MisariaParticles.SOUL_UNAFFORDABLE.get(), 0.0D, 70.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        Particle red = last(minecraft);
        assertArrayEquals(new float[] {0.25F, 0.72F, 1.0F}, colour(blue));
        assertArrayEquals(new float[] {1.0F, 0.16F, 0.12F}, colour(red));
        minecraft.particleEngine.tick();
        assertTrue(field(blue, "y") > 70.0D, "even a downward push rises");
        for (int tick = 0; tick < 18; tick++) minecraft.particleEngine.tick();
        assertFalse(minecraft.particleEngine.getParticles().contains(blue), "18 ticks of life");
    }

    @Test
    void theClientSetupRunsTheClientCompatibilityAudit() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        TestHost.server();
        try {
            System.setErr(new PrintStream(log, true));
            ModList.get().getModContainerById("misaria").orElseThrow().getEventBus().post(new FMLClientSetupEvent());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("audit passed for client hooks"), log.toString());
    }

    private static Particle last(Minecraft minecraft) {
        List<Particle> particles = minecraft.particleEngine.getParticles();
        return particles.get(particles.size() - 1);
    }

    private static float[] colour(Particle particle) throws ReflectiveOperationException {
        return new float[] {(float) field(particle, "rCol"), (float) field(particle, "gCol"), (float) field(particle, "bCol")};
    }

    private static double field(Particle particle, String name) throws ReflectiveOperationException {
        var field = Particle.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(particle)).doubleValue();
    }
}
