/*
 * Tests the fortune skill on pairs of test players. Pressing it in different modes steals a skill,
 * steals an item, or opens a menu for spending status points, and the tests read back both
 * players' skills, inventories and recorded counts. Status points come from max magicule, are
 * stored in KonosubaData, and turn into attributes, reward skills and an escape from a lethal hit.
 * Two further tests check that vitality refunds part of self regeneration's magicule cost and that
 * luck raises another skill's chance to copy. Each test uses its own coordinates so players from
 * different tests stay apart.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.konosuba.menu.FortuneStatusMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.subclass.SkillCreationOffers;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FortuneGodJobTest {
    @Test
    void aStealPickInterruptedByTheTargetsLeavingGrantsNothing() {
        ServerPlayer thief = TestHost.join(), victim = TestHost.join();
        thief.moveTo(12200.5, 100, 12200.5, 0, 0);
        victim.moveTo(12200.5, 100, 12203.5, 0, 0);
        SkillAPI.getSkillsFrom(victim).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        SkillStorage skills = SkillAPI.getSkillsFrom(thief);
        skills.learnSkill(skill("fortune_god_kazuma"));
        skills.handleSkillPress(skills.getSkill(skill("fortune_god_kazuma")).orElseThrow(), 0, 0);
        // The victim is moved about 200 blocks away after the press but before the pick; this is
        // the interruption under test.
        victim.moveTo(12200.5, 100, 12400.5, 0, 0);
        // The pick still reports true, yet neither player's skills change, as the next two checks
        // show.
        assertTrue(SkillCreationOffers.pick(thief, ExtraSkills.MAGIC_SENSE.get().getRegistryName()));
        assertTrue(skills.getSkill(ExtraSkills.MAGIC_SENSE.get()).isEmpty(), "the host's own grant is held back too");
        assertTrue(SkillAPI.getSkillsFrom(victim).getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent());
    }

    @Test
    void fortuneGodStealsThroughMenusAndSpendsStatusPoints() {
        ServerPlayer thief = TestHost.join(), victim = TestHost.join();
        thief.moveTo(12100.5, 100, 12100.5, 0, 0);
        victim.moveTo(12100.5, 100, 12103.5, 0, 0);
        SkillAPI.getSkillsFrom(victim).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        // The five snowballs in slot 20 show up as the first cell of the view that mode 1 opens.
        victim.getInventory().setItem(20, new ItemStack(Items.SNOWBALL, 5));
        SkillStorage skills = SkillAPI.getSkillsFrom(thief);
        skills.learnSkill(skill("fortune_god_kazuma"));
        ManasSkillInstance fortune = skills.getSkill(skill("fortune_god_kazuma")).orElseThrow();

        // Mode 0 offers the target's skills; the pick takes the chosen one.
        skills.handleSkillPress(fortune, 0, 0);
        ResourceLocation magicSense = ExtraSkills.MAGIC_SENSE.get().getRegistryName();
        // The offer lists exactly the one skill the victim has.
        assertEquals(java.util.List.of(magicSense), SkillCreationOffers.offer(thief).orElseThrow().choices());
        assertTrue(SkillCreationOffers.pick(thief, magicSense));
        assertTrue(skills.getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent());
        assertTrue(SkillAPI.getSkillsFrom(victim).getSkill(ExtraSkills.MAGIC_SENSE.get()).isEmpty());
        // A successful theft puts mode 0 on cooldown and is counted once.
        assertTrue(fortune.onCoolDown(0));
        assertEquals(1, KonosubaData.count(thief, KonosubaData.SKILL_THEFTS));

        // Mode 1 opens a read-only view of the target's items; clicking one steals it.
        skills.handleSkillPress(fortune, 0, 1);
        ChestMenu view = assertInstanceOf(ChestMenu.class, thief.containerMenu);
        assertEquals(5, view.getSlot(0).getItem().getCount(), "the target's items fill the view");
        // Holding an iron sword while clicking an empty second cell checks that the carried item
        // is neither placed nor swapped.
        view.setCarried(new ItemStack(Items.IRON_SWORD));
        view.clicked(1, 0, ClickType.PICKUP, thief);
        assertEquals(1, view.getCarried().getCount(), "an empty cell of the view takes nothing from the hand");
        view.setCarried(ItemStack.EMPTY);
        // Picking up the first cell moves all five snowballs from the victim to the thief.
        view.clicked(0, 0, ClickType.PICKUP, thief);
        assertEquals(5, thief.getInventory().countItem(Items.SNOWBALL));
        assertEquals(0, victim.getInventory().countItem(Items.SNOWBALL));
        assertSame(thief.inventoryMenu, thief.containerMenu, "the view closes after the theft");

        // Mode 4 opens Fortune Status: 100 points from 2.5M max EP, all into luck.
        thief.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(2_500_000);
        skills.handleSkillPress(fortune, 0, FortuneGodSkill.STATUS_MENU);
        FortuneStatusMenu status = assertInstanceOf(FortuneStatusMenu.class, thief.containerMenu);
        assertEquals(100, status.available());
        // Button ids come three per stat, as ordinal * 3 + offset. Offset 2 puts all 100 available
        // points into luck, as the next checks show, while offset 0 below is refused once no
        // points remain.
        assertTrue(status.clickMenuButton(thief, KonosubaData.Stat.LUCK.ordinal() * 3 + 2));
        assertEquals(100, status.stat(KonosubaData.Stat.LUCK));
        assertEquals(0, status.remaining());
        assertFalse(status.clickMenuButton(thief, KonosubaData.Stat.LUCK.ordinal() * 3), "no points left");
        assertTrue(thief.getAttributeValue(Attributes.LUCK) >= 100, "luck points become the luck attribute");
        assertTrue(skills.getSkill(IntrinsicSkills.DRAGON_EYE.get()).isPresent(), "a luck milestone rewards a matching skill");

        // With 50+ luck a lethal hit leaves one health, once per cooldown.
        thief.hurt(thief.damageSources().generic(), 1000F);
        assertEquals(1.0F, thief.getHealth());
        // Clearing the invulnerability frames lets the second hit land at once instead of being
        // ignored.
        thief.invulnerableTime = 0;
        thief.hurt(thief.damageSources().generic(), 1000F);
        assertTrue(thief.isDeadOrDying(), "the escape is on cooldown");

        // Resetting the status gives every point back.
        assertTrue(status.clickMenuButton(thief, FortuneStatusMenu.RESET_BUTTON));
        assertEquals(0, status.stat(KonosubaData.Stat.LUCK));
        assertEquals(100, status.remaining());
        assertTrue(skills.getSkill(IntrinsicSkills.DRAGON_EYE.get()).isEmpty(), "status rewards are taken back");
    }

    @Test
    void vitalityRefundsPartOfTheMagiculesThatRegenerationSpends() {
        ServerPlayer player = TestHost.join();
        player.moveTo(12300.5, 100, 12300.5, 0, 0);
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(2_500_000);
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        skills.learnSkill(skill("fortune_god_kazuma"));
        // Ten vitality points fit within the 100 that 2,500,000 max EP provides.
        assertTrue(KonosubaData.allocate(player, KonosubaData.Stat.VITALITY, 10));
        skills.learnSkill(CommonSkills.SELF_REGENERATION.get());
        skills.handleSkillToggle(skills.getSkill(CommonSkills.SELF_REGENERATION.get()).orElseThrow());
        // With a reserve of 1000 and 5 health missing, the next tick's regeneration spends
        // magicules.
        TensuraStorages.getExistenceFrom(player).setMagicule(1000);
        player.setHealth(player.getMaxHealth() - 5);
        TestHost.server().tick(1);
        double refund = 0.5 * KonosubaData.regenerationEfficiency(player);
        assertTrue(refund > 0);
        // The tick spends 0.5 and then refunds the efficiency share of it, so magicules end at
        // 999.5 plus the refund.
        assertEquals(1000 - 0.5 + refund, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6, "a twentieth of a heart costs 0.5");
    }

    @Test
    void fortuneGodsLuckTiltsGreatSagesAnalysisTowardACopy() {
        int plain = greatSageCopies(12400, false), lucky = greatSageCopies(12500, true);
        // The bounds sit loosely around 10 and 85 copies out of 100 presses, so random chance does
        // not fail the test.
        assertTrue(plain < 30 && lucky > 60, "10% plain, 85% with 300 luck: " + plain + " and " + lucky + " of 100");
    }

    /** Presses Great Sage's analysis 100 times at a looked-at player with Magic Sense and counts the copies. */
    private static int greatSageCopies(int x, boolean fortune) {
        ServerPlayer sage = TestHost.join(), target = TestHost.join();
        sage.moveTo(x + 0.5, 100, x + 0.5, 0, 0);
        // Yaw 0 faces positive z, so the target 3 blocks ahead is the one being looked at.
        target.moveTo(x + 0.5, 100, x + 3.5, 0, 0);
        SkillAPI.getSkillsFrom(target).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        SkillStorage skills = SkillAPI.getSkillsFrom(sage);
        skills.learnSkill(UniqueSkills.GREAT_SAGE.get());
        if (fortune) {
            skills.learnSkill(skill("fortune_god_kazuma"));
            // 7,500,000 max EP yields the 300 points that are then put into luck.
            sage.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(7_500_000);
            assertTrue(KonosubaData.allocate(sage, KonosubaData.Stat.LUCK, 300));
        }
        int copies = 0;
        for (int press = 0; press < 100; press++) {
            skills.handleSkillPress(skills.getSkill(UniqueSkills.GREAT_SAGE.get()).orElseThrow(), 0, 1);
            if (skills.getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent()) {
                copies++;
                // Forgetting each copy lets every one of the 100 presses try again from a state
                // without the skill.
                skills.forgetSkill(ExtraSkills.MAGIC_SENSE.get());
            }
        }
        return copies;
    }

    /**
     * Looks up a skill by path in the "misaria" namespace of the skill registry.
     */
    private static ManasSkill skill(String path) {
        return SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("misaria", path));
    }
}
