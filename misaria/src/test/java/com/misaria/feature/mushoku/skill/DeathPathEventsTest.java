/*
 * Checks, on a live test server, two effects of the death-god skill. Its Voice of the Abyss mode
 * hard-stuns a nearby player, and a kill by its holder raises the holder's maximum health. The
 * victim is set up first with a skill to toggle later, and the reaper is set up after it. The
 * reaper casts, then the stunned victim is probed for movement, attack and toggle before the
 * reaper kills it.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DeathPathEventsTest {
    @Test
    void theVoiceOfTheAbyssStunsHardAndADeathGodKillFeedsTheFeast() {
        ServerPlayer victim = TestHost.join();
        // The victim stands four blocks along X from the reaper placed below, close enough for the
        // cast to reach.
        victim.moveTo(704, 64, 0);
        victim.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        victim.setHealth(100);
        skills(victim).learnSkill(MisariaSkills.QUAGMIRE.get());
        ManasSkillInstance quagmire = skills(victim).getSkill(MisariaSkills.QUAGMIRE.get()).orElseThrow();
        ServerPlayer reaper = TestHost.join();
        reaper.moveTo(700, 64, 0);
        reaper.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(100_000);
        TensuraStorages.getExistenceFrom(reaper).setAura(100_000);
        skills(reaper).learnSkill(MisariaSkills.DEATH_GOD.get());
        ManasSkillInstance deathGod = skills(reaper).getSkill(MisariaSkills.DEATH_GOD.get()).orElseThrow();

        skills(reaper).handleSkillPress(deathGod, 0, DeathGodSkill.VOICE_OF_THE_ABYSS_MODE);
        assertTrue(DeathPathSupport.isHardStunned(victim));
        // A nonzero velocity with an upward part is planted, so the next tick shows the stun
        // zeroing both walking and rising.
        victim.setDeltaMovement(new Vec3(1, 0.5, 1));
        TestHost.server().tick(1);
        assertEquals(Vec3.ZERO, victim.getDeltaMovement(), "a stunned body neither walks nor rises");
        float health = reaper.getHealth();
        victim.attack(reaper);
        assertEquals(health, reaper.getHealth(), "nor strikes");
        assertFalse(skills(victim).handleSkillToggle(quagmire), "nor toggles a skill");

        double maxHealth = reaper.getMaxHealth();
        // 1000 attack damage against the victim's 100 health makes one blow lethal, so the feast
        // from the kill can be checked.
        reaper.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        reaper.attack(victim);
        assertTrue(victim.isDeadOrDying());
        assertTrue(reaper.getMaxHealth() > maxHealth, "feast health from a kill");
    }

    /**
     * Casts to the concrete storage because the test calls learnSkill, handleSkillPress and
     * handleSkillToggle on it.
     */
    private static SkillStorage skills(ServerPlayer player) {
        return (SkillStorage) SkillAPI.getSkillsFrom(player);
    }
}
