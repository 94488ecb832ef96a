/*
 * Runs a time stop cast through a connected client to check radius selection and its cost. While
 * the cast is held, scrolling sends a radius request tagged with a nonce that the server issued at
 * the start of the cast. The server moves the radius in steps of 2 from 6, writes the confirmed
 * value into the client's persistent data and refuses a replayed nonce. Releasing the cast clears
 * the client state. The stop then drains magicule in proportion to the radius squared. The
 * cast-tick config is set to 20 and reset to its default in finally.
 */
package com.misaria.feature.time.client;

import com.misaria.TestHost;
import com.misaria.feature.time.magic.TimeMagicRuntime;
import com.misaria.feature.time.network.TimeRadiusNetwork;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TimeRadiusJobTest {
    @Test
    void scrollingWhileCastingTimeStopStepsTheRadiusTheServerConfirmsAndTheStopCostsItsArea() {
        ServerPlayer caster = TestHost.join();
        var time = MisariaMagicRaceConfig.VALUES.time;
        // A 20-tick cast is short enough to finish within the ticks run below.
        time.timeStopCastTicks.set(20);
        try {
            caster.teleportTo(16000.5, 64, 0.5);
            caster.setNoGravity(true);
            ManasSkillInstance stop = learnTimeStop(caster);
            // This returns the client-side player, whose skill storage sends presses, scrolls and
            // releases in the way a real client would.
            LocalPlayer client = TestHost.connect(caster);
            SkillStorage clientSkills = SkillAPI.getSkillsFrom(client);
            clientSkills.handleSkillPress(clientSkills.getSkill(MisariaMagics.TIME_STOP.get()).orElseThrow(), 0, 0);
            // Both sides are pressed, so the client holds the cast for scrolling and the server
            // runs it.
            SkillAPI.getSkillsFrom(caster).handleSkillPress(stop, 0, 0);
            // The nonce only shows up in the client's data after the server has ticked, so the
            // check waits 2 ticks.
            TestHost.server().tick(2);
            CompoundTag state = client.getPersistentData();
            long nonce = state.getLong("MisariaTimeRadiusNonce");
            assertNotEquals(0L, nonce, "the server opened the cast with a nonce");

            clientSkills.handleSkillScrollClient(1.0D);
            assertEquals(8, TimeMagicRuntime.selectedRadius(caster, TimeMagicRuntime.TIME_STOP_KIND), "one step of 2 up from 6");
            assertEquals(8, state.getInt("MisariaTimeStopRadius"), "the client took the server's answer");
            // The request is sent with the nonce that was already used, so the server must leave
            // the radius at 8.
            PacketDistributor.sendToServer(new TimeRadiusNetwork.RadiusRequest(stop.getSkillId(), 0, 0, nonce, 1, 1));
            assertEquals(8, TimeMagicRuntime.selectedRadius(caster, TimeMagicRuntime.TIME_STOP_KIND), "a replayed request is refused");
            // A scroll of -3 moves the radius by a single step, not three, so 8 goes down to 6 and
            // the +1 scroll brings it back to 8.
            clientSkills.handleSkillScrollClient(-3.0D);
            clientSkills.handleSkillScrollClient(1.0D);
            assertEquals(8, TimeMagicRuntime.selectedRadius(caster, TimeMagicRuntime.TIME_STOP_KIND), "down one step, up one step");

            // These 18 ticks, added to the earlier 2, make up the 20 cast ticks configured above,
            // so the release that follows completes the cast.
            TestHost.server().tick(18);
            clientSkills.handleSkillRelease(clientSkills.getSkill(MisariaMagics.TIME_STOP.get()).orElseThrow(), 0, 0, false);
            SkillAPI.getSkillsFrom(caster).handleSkillRelease(stop, 0, 0, false);
            assertFalse(state.contains("MisariaTimeRadiusNonce"), "the end of the cast clears the client's state");
            double before = TensuraStorages.getExistenceFrom(caster).getMagicule();
            TestHost.server().tick(10);
            // 10 ticks at 5,000 each, scaled by (8/6)^2 ≈ 1.778, comes to about 88,888.9 drained.
            assertEquals(before - 10 * 5_000 * (8 / 6.0D) * (8 / 6.0D), TensuraStorages.getExistenceFrom(caster).getMagicule(), 1e-3,
                    "the drain scales with the radius squared");
            // The stop is ended here so that frozen state does not carry over to other work on the
            // shared server.
            TimeMagicRuntime.stopTimeStop(caster);
        } finally {
            // The config is shared, so it is reset even when an assertion fails.
            time.timeStopCastTicks.set(time.timeStopCastTicks.getDefault());
        }
    }

    /**
     * Sets both the maximum and the current magicule to 100,000,000, so the drain cannot run out
     * during the cast. It then learns Time Stop through the two-argument learnSkill, with a null
     * second argument, and returns the stored instance.
     */
    private static ManasSkillInstance learnTimeStop(LivingEntity player) {
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000_000);
        TensuraStorages.getExistenceFrom(player).setMagicule(100_000_000);
        assertTrue(SkillAPI.getSkillsFrom(player).learnSkill(MisariaMagics.TIME_STOP.get().createDefaultInstance(), null));
        return SkillAPI.getSkillsFrom(player).getSkill(MisariaMagics.TIME_STOP.get()).orElseThrow();
    }
}
