/*
 * Checks two North sword path effects through live events. The sword god's mode 2 holds a nearby
 * player in place for about four seconds and cancels its attacks and skill toggles. A toggled
 * fencer holding a sword turns melee blows into 1.5× critical hits, but not while untoggled or
 * empty-handed. Critical hits are checked by posting the event directly and reading back the
 * result.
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NorthSwordPathEventsTest {
    @Test
    void theLongswordOfLightHoldsNearbyPlayersStillAndSilentUntilItEnds() {
        ServerPlayer victim = TestHost.join();
        victim.moveTo(604, 64, 0);
        SkillStorage victimSkills = skills(victim);
        // The victim learns quagmire only so that a skill toggle can show whether the hold blocks
        // skill use.
        victimSkills.learnSkill(MisariaSkills.QUAGMIRE.get());
        ManasSkillInstance quagmire = victimSkills.getSkill(MisariaSkills.QUAGMIRE.get()).orElseThrow();
        ServerPlayer swordsman = TestHost.join();
        swordsman.moveTo(600, 64, 0);
        // Only aura is raised, so the swordsman's mode 2 is expected to be paid for from aura.
        swordsman.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(100_000);
        TensuraStorages.getExistenceFrom(swordsman).setAura(100_000);
        skills(swordsman).learnSkill(MisariaSkills.SWORD_GOD.get());

        skills(swordsman).handleSkillPress(skills(swordsman).getSkill(MisariaSkills.SWORD_GOD.get()).orElseThrow(), 0, 2);
        // The victim is moved ten blocks from the swordsman; after one tick it must be back at x
        // 604.
        victim.setPos(610, 64, 0);
        TestHost.server().tick(1);
        assertEquals(604, victim.getX(), 1e-6, "held where it was caught");
        float health = swordsman.getHealth();
        victim.attack(swordsman);
        assertEquals(health, swordsman.getHealth(), "a frozen player's blow is cancelled");
        assertFalse(victimSkills.handleSkillToggle(quagmire), "nor can it use skills");

        // 80 more ticks is four seconds at 20 ticks a second; after that the toggle and the attack
        // must both work again.
        TestHost.server().tick(80);
        assertTrue(victimSkills.handleSkillToggle(quagmire), "four seconds later it is free");
        victim.attack(swordsman);
        assertTrue(swordsman.getHealth() < health);
    }

    @Test
    void aToggledFencerLandsCriticalSwordHitsWhileUntoggledOrUnarmedItDoesNot() {
        ServerPlayer fencer = TestHost.join();
        ServerPlayer target = TestHost.join();
        skills(fencer).learnSkill(MisariaSkills.FENCER.get());
        ManasSkillInstance style = skills(fencer).getSkill(MisariaSkills.FENCER.get()).orElseThrow();
        fencer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // Holding a sword but with the style still untoggled, the blow must not be critical.
        assertFalse(crit(fencer, target).isCriticalHit());

        skills(fencer).handleSkillToggle(style);
        CriticalHitEvent hit = crit(fencer, target);
        assertTrue(hit.isCriticalHit());
        assertEquals(1.5F, hit.getDamageMultiplier());

        fencer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertFalse(crit(fencer, target).isCriticalHit());
    }

    /** The host asks the critical-hit listeners on every melee blow. */
    private static CriticalHitEvent crit(ServerPlayer attacker, ServerPlayer target) {
        // The event is built with no vanilla critical, so only a listener can make it critical;
        // post returns the same event for the caller to inspect.
        return NeoForge.EVENT_BUS.post(new CriticalHitEvent(attacker, target, 1.0F, false));
    }

    /**
     * A private copy of the shared cast helper, since this class does not import MushokuSkillHost.
     */
    private static SkillStorage skills(ServerPlayer player) {
        return (SkillStorage) SkillAPI.getSkillsFrom(player);
    }
}
