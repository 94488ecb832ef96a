/*
 * Checks the Man God's Void Collapse press. It damages a distant player with the mod's Void damage
 * type and death message and puts itself on cooldown, and used inside the Void dimension it deals
 * one and a half times as much. Victims get a million health, so the hit is measured as lost
 * health instead of a kill.
 */
package com.misaria.registry;

import com.misaria.TestHost;
import com.misaria.feature.voidstorage.world.VoidDimension;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MisariaDamageTypesTest {
    /**
     * Mode indexes passed to handleSkillPress: index 2 moves the god into the void level, as the
     * isVoid check below confirms, and index 5 is Void Collapse.
     */
    private static final int VOID = 2, VOID_COLLAPSE = 5;

    @Test
    void voidCollapseErasesWithVoidDamageHalfAgainAsStrongInsideTheVoid() {
        ServerPlayer god = TestHost.join();
        god.moveTo(40000.5, 100, 40000.5, 0, 0);
        // With gravity off, no fall damage gets mixed into the measured loss.
        god.setNoGravity(true);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(god);
        assertTrue(skills.learnSkill(MisariaSkills.MAN_GOD.get()));
        ManasSkillInstance manGod = skills.getSkill(MisariaSkills.MAN_GOD.get()).orElseThrow();

        ServerPlayer victim = victim();
        // The victim stands 40 blocks along z from the god, facing back toward it.
        victim.moveTo(40000.5, 100, 40040.5, 180, 0);
        skills.handleSkillPress(manGod, 0, VOID_COLLAPSE);
        float outside = victim.getMaxHealth() - victim.getHealth();
        assertTrue(outside > 0.0F);
        assertTrue(victim.getLastDamageSource().is(MisariaDamageTypes.VOID));
        assertEquals(victim.getGameProfile().getName() + " was erased by the Void",
                victim.getLastDamageSource().getLocalizedDeathMessage(victim).getString());
        assertTrue(manGod.onCoolDown(VOID_COLLAPSE));

        skills.handleSkillPress(manGod, 0, VOID);
        assertTrue(VoidDimension.isVoid(god.level()));
        ServerPlayer inside = victim();
        // The second victim takes the same 40-block offset inside the void level, so only the
        // dimension differs between the two hits.
        inside.teleportTo(god.serverLevel(), god.getX(), god.getY(), god.getZ() + 40, 180, 0);
        // Clears the cooldown from the first use so the second press fires.
        manGod.setCoolDown(0, VOID_COLLAPSE);
        skills.handleSkillPress(manGod, 0, VOID_COLLAPSE);
        // With 1.0E6 health neither hit kills, so the inside loss can be compared to 1.5 times the
        // outside loss within 0.01.
        assertEquals(outside * 1.5F, inside.getMaxHealth() - inside.getHealth(), 0.01F);
    }

    private static ServerPlayer victim() {
        ServerPlayer victim = TestHost.join();
        victim.setNoGravity(true);
        victim.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1.0E6);
        victim.setHealth(1.0E6F);
        return victim;
    }
}
