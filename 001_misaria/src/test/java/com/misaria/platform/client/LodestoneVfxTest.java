package com.misaria.platform.client;

import com.misaria.TestHost;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.entity.magic.MagicCircle;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import team.lodestar.lodestone.systems.particle.world.LodestoneWorldParticle;

import static org.junit.jupiter.api.Assertions.*;

class LodestoneVfxTest {
    @Test
    void aPlayerHoldingAMisariaSkillIsCircledByWispsInTheSkillsColoursAtTheConfiguredDensity() {
        ServerPlayer player = TestHost.join();
        LocalPlayer local = TestHost.connect(player);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.WATER_GODDESS.get());
        skills.handleSkillPress(skills.getSkill(MisariaSkills.WATER_GODDESS.get()).orElseThrow(), 0, 0);

        List<LodestoneWorldParticle> wisps = wisps(14);
        assertEquals(2, wisps.size(), "one wisp every 7 ticks");
        assertEquals(221 / 255F, wisps.get(0).getRed(), "the priest and water palette");
        assertEquals(252 / 255F, wisps.get(0).getGreen());
        assertTrue(wisps.get(0).getY() > local.getY() && local.position().distanceTo(
                new net.minecraft.world.phys.Vec3(wisps.get(0).getX(), local.getY(), wisps.get(0).getZ())) < 1.0D);
        var visuals = MisariaMagicRaceConfig.VALUES.visuals;
        try {
            visuals.particleDensity.set(2.0D);
            assertEquals(3, wisps(12).size(), "one every 4 ticks");
            visuals.reducedVfx.set(true);
            assertEquals(0, wisps(14).size());
        } finally {
            visuals.particleDensity.set(1.0D);
            visuals.reducedVfx.set(false);
        }
    }

    @Test
    void aTimeMagicCircleEmitsMirroredWispsButANonMisariaCircleNone() {
        LocalPlayer local = TestHost.connect(TestHost.join());
        MagicCircle circle = new MagicCircle(Minecraft.getInstance().level, local);
        circle.setSize(3.0F);
        circle.setSkill(((ManasSkill) MisariaMagics.TIME_STOP.get()).createDefaultInstance());
        Minecraft.getInstance().level.addEntity(circle);
        List<LodestoneWorldParticle> wisps = wisps(10);
        assertEquals(4, wisps.size(), "two emissions of a pair, every 5 ticks");
        assertEquals(174 / 255F, wisps.get(0).getRed());
        assertEquals(205 / 255F, wisps.get(1).getRed());

        circle.setSkill(io.github.manasmods.tensura.registry.skill.IntrinsicSkills.DRAGON_EYE.get().createDefaultInstance());
        assertEquals(0, wisps(10).size());
        circle.discard();
    }

    /** The wisps made during the given number of client ticks. */
    private static List<LodestoneWorldParticle> wisps(int ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.particleEngine.getParticles().clear();
        for (int tick = 0; tick < ticks; tick++) minecraft.tick();
        return minecraft.particleEngine.getParticles().stream()
                .filter(LodestoneWorldParticle.class::isInstance).map(LodestoneWorldParticle.class::cast).toList();
    }
}
