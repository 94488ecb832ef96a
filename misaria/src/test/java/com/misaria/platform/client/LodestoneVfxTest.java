/*
 * Checks the Lodestone wisps the client draws for Misaria skills. A player holding Water Goddess
 * gets wisps around them in that skill's colours, at a rate set by the particle density option,
 * and none with reduced effects on. A Push cast's magic circle reaches the client with its skill,
 * takes the gravity tint and emits wisps until its skill is swapped for a Tensura one. wisps() is
 * the shared measure: it empties the particle engine, runs client ticks and keeps only Lodestone
 * particles.
 */
package com.misaria.platform.client;

import com.misaria.TestHost;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.client.entity.circle.MagicCircleRenderer;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.util.Color;
import team.lodestar.lodestone.systems.particle.world.LodestoneWorldParticle;

import static org.junit.jupiter.api.Assertions.*;

class LodestoneVfxTest {
    @Test
    void aPlayerHoldingAMisariaSkillIsCircledByWispsInTheSkillsColoursAtTheConfiguredDensity() {
        ServerPlayer player = TestHost.join();
        LocalPlayer local = TestHost.connect(player);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.WATER_GODDESS.get());
        // Pressing mode 0 starts holding the skill, which is what draws the wisps.
        skills.handleSkillPress(skills.getSkill(MisariaSkills.WATER_GODDESS.get()).orElseThrow(), 0, 0);

        List<LodestoneWorldParticle> wisps = wisps(14);
        // 14 ticks at one wisp per 7 ticks give 2.
        assertEquals(2, wisps.size(), "one wisp every 7 ticks");
        assertEquals(221 / 255F, wisps.get(0).getRed(), "the priest and water palette");
        assertEquals(252 / 255F, wisps.get(0).getGreen());
        // The first wisp is above the player and within a block of them horizontally; its height
        // is replaced by the player's before measuring.
        assertTrue(wisps.get(0).getY() > local.getY() && local.position().distanceTo(
                new net.minecraft.world.phys.Vec3(wisps.get(0).getX(), local.getY(), wisps.get(0).getZ())) < 1.0D);
        var visuals = MisariaMagicRaceConfig.VALUES.visuals;
        try {
            visuals.particleDensity.set(2.0D);
            // At density 2.0 the interval is 4 ticks, so 12 ticks give 3.
            assertEquals(3, wisps(12).size(), "one every 4 ticks");
            visuals.reducedVfx.set(true);
            // Reduced effects wins over the raised density and stops every wisp.
            assertEquals(0, wisps(14).size());
        } finally {
            // Resetting to 1.0 and off in finally keeps the changed options from leaking into
            // later tests.
            visuals.particleDensity.set(1.0D);
            visuals.reducedVfx.set(false);
        }
    }

    @Test
    void theCircleOfAMisariaCastReachesTheClientWithItsSkillAndEmitsWispsInItsColoursButANonMisariaCircleNone() {
        ServerPlayer caster = TestHost.join();
        // The caster stands at x 16000, away from the players of other tests.
        caster.moveTo(16000.5, 100, 0.5, 0, 0);
        // A million magicule so the cast does not fail for cost.
        caster.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_000_000);
        TensuraStorages.getExistenceFrom(caster).setMagicule(1_000_000);
        TestHost.connect(caster);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(caster);
        skills.learnSkill(MisariaMagics.PUSH.get());
        skills.handleSkillPress(skills.getSkill(MisariaMagics.PUSH.get()).orElseThrow(), 0, 0);
        // Five ticks of hold, then the release casts Push; one more tick lets the circle appear.
        TestHost.server().tick(5);
        skills.handleSkillRelease(skills.getSkill(MisariaMagics.PUSH.get()).orElseThrow(), 0, 0, false);
        TestHost.server().tick(1);
        // getFirst throws if no circle is within 8 blocks of the caster.
        MagicCircle cast = caster.serverLevel().getEntitiesOfClass(MagicCircle.class, caster.getBoundingBox().inflate(8)).getFirst();
        // The entity with the same id on the client level must be a MagicCircle, proving the
        // circle was synced.
        MagicCircle seen = assertInstanceOf(MagicCircle.class, Minecraft.getInstance().level.getEntity(cast.getId()));
        assertEquals(cast.getSkill().getSkillId(), seen.getSkill().getSkillId());
        assertEquals(Color.ofARGB(230, 220, 112, 255).getColor(), new MagicCircleRenderer().getRenderColor(seen, 0, 0).getColor(), "the gravity tint");
        List<LodestoneWorldParticle> wisps = wisps(10);
        // 10 ticks at one wisp per 5 give 2.
        assertEquals(2, wisps.size(), "one every 5 ticks");
        assertEquals(205 / 255F, wisps.get(0).getRed(), "the gravity palette");

        // With a Tensura intrinsic skill swapped in and synced by a tick, the circle no longer
        // counts as a Misaria cast and emits nothing.
        cast.setSkill(io.github.manasmods.tensura.registry.skill.IntrinsicSkills.DRAGON_EYE.get().createDefaultInstance());
        TestHost.server().tick(1);
        assertEquals(0, wisps(10).size());
    }

    /** The wisps made during the given number of client ticks. */
    private static List<LodestoneWorldParticle> wisps(int ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        // Clearing first leaves only the particles made during these ticks to count.
        minecraft.particleEngine.getParticles().clear();
        for (int tick = 0; tick < ticks; tick++) minecraft.tick();
        return minecraft.particleEngine.getParticles().stream()
                .filter(LodestoneWorldParticle.class::isInstance).map(LodestoneWorldParticle.class::cast).toList();
    }
}
