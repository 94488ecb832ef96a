/*
 * Checks cleanups that are triggered by lifecycle events instead of skill presses. Leaving the
 * dimension closes a Fortune God pickpocket view and charges its interrupted cooldown. Taking
 * damage cancels an open skill theft. Logging out makes decoyed mobs drop their target. Each test
 * places its players at its own x, apart from the other test's players.
 */
package com.misaria.feature.konosuba;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.skill.CrusaderSkill;
import com.misaria.feature.voidstorage.world.VoidDimension;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.subclass.SkillCreationOffers;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class KonosubaLifecycleJobTest {
    @Test
    void aDimensionChangeClosesTheTheftViewWithItsPenalty() {
        ServerPlayer thief = player(12900.5), victim = player(12900.5);
        // The victim stands 3 blocks along z from the thief, close enough for the press below to
        // open its inventory.
        victim.moveTo(12900.5, 100, 12603.5, 0, 0);
        victim.getInventory().setItem(20, new ItemStack(Items.SNOWBALL, 2));
        SkillStorage skills = SkillAPI.getSkillsFrom(thief);
        skills.learnSkill(MisariaSkills.FORTUNE_GOD.get());
        ManasSkillInstance fortune = skills.getSkill(MisariaSkills.FORTUNE_GOD.get()).orElseThrow();
        // Mode 1 of the Fortune God skill opens the victim's inventory as a chest menu.
        skills.handleSkillPress(fortune, 0, 1);
        assertInstanceOf(ChestMenu.class, thief.containerMenu);

        thief.teleportTo(TestHost.server().getLevel(VoidDimension.LEVEL_KEY), 0.5, 100, 0.5, 0, 0);
        assertSame(thief.inventoryMenu, thief.containerMenu, "theft view closed");
        // After the forced close, mode 1 is left with a cooldown of 120.
        assertEquals(120, fortune.getCoolDown(1), "interrupted pickpocket cooldown");
    }

    @Test
    void takingDamageCancelsAnOpenSkillTheftAndLoggingOutReleasesDecoyedMobs() {
        ServerPlayer thief = player(12920.5), victim = player(12920.5);
        victim.moveTo(12920.5, 100, 12603.5, 0, 0);
        SkillAPI.getSkillsFrom(victim).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        SkillStorage skills = SkillAPI.getSkillsFrom(thief);
        skills.learnSkill(MisariaSkills.FORTUNE_GOD.get());
        ManasSkillInstance fortune = skills.getSkill(MisariaSkills.FORTUNE_GOD.get()).orElseThrow();
        // Mode 0 starts a skill theft that stays open until a pick is made.
        skills.handleSkillPress(fortune, 0, 0);
        thief.hurt(thief.damageSources().generic(), 1F);
        // The hit cancels the theft and puts mode 0 on a cooldown of 240.
        assertEquals(240, fortune.getCoolDown(0), "theft cancelled by damage");
        // The offer still accepts the pick, but the victim keeps Magic Sense because the theft was
        // already cancelled.
        assertTrue(SkillCreationOffers.pick(thief, ExtraSkills.MAGIC_SENSE.get().getRegistryName()));
        assertTrue(SkillAPI.getSkillsFrom(victim).getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent(), "a late pick steals nothing");

        ServerPlayer crusader = player(12940.5);
        SkillStorage crusaderSkills = SkillAPI.getSkillsFrom(crusader);
        crusaderSkills.learnSkill(MisariaSkills.CRUSADER.get());
        Villager mob = EntityType.VILLAGER.create(crusader.level());
        // Without gravity the villager stays at height 100 beside the floating crusader.
        mob.setNoGravity(true);
        mob.moveTo(12940.5, 100, 12605.5, 0, 0);
        crusader.level().addFreshEntity(mob);
        crusaderSkills.handleSkillPress(crusaderSkills.getSkill(MisariaSkills.CRUSADER.get()).orElseThrow(), 0, CrusaderSkill.DECOY);
        assertSame(crusader, mob.getTarget());
        TestHost.server().leave(crusader);
        // Leaving the server clears the target that the decoy set.
        assertNull(mob.getTarget(), "released on logout");
        mob.discard();
    }

    /**
     * Joins a player, turns off gravity so it floats at y 100, and places it at the given x with z
     * 12600.5.
     */
    private static ServerPlayer player(double x) {
        ServerPlayer player = TestHost.join();
        player.setNoGravity(true);
        player.moveTo(x, 100, 12600.5, 0, 0);
        return player;
    }
}
