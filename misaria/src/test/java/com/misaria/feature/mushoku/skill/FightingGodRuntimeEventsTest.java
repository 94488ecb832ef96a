/*
 * Covers two runtime rules. The golden armor from the fighting-god skill replaces worn armor,
 * locks magicules, may stay only in armor slots, and hands back both when its active flag clears.
 * A clone's inventory cannot be opened and is emptied when the clone is removed.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.feature.mushoku.item.BoundFightingArmorItem;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FightingGodRuntimeEventsTest {
    @Test
    void theGoldenArmorSwapsTheWornArmorAndGivesItBackWithTheMagiculesOnceItIsNoLongerActive() {
        ServerPlayer player = TestHost.join();
        // A maximum of 10,000 with 5,000 held lets the lock to a tenth show as a drop to 1,000,
        // and the later return show as 5,000.
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000);
        TensuraStorages.getExistenceFrom(player).setMagicule(5_000);
        // Flint in the head slot is the worn item the bound armor must displace and later give
        // back.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.FLINT));
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.FIGHTING_GOD.get());
        ManasSkillInstance fightingGod = skills.getSkill(MisariaSkills.FIGHTING_GOD.get()).orElseThrow();

        skills.handleSkillPress(fightingGod, 0, FightingGodSkill.GOLDEN_ARMOR_MODE);
        assertTrue(BoundFightingArmorItem.isBound(player.getItemBySlot(EquipmentSlot.HEAD)));
        assertEquals(1_000, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6, "locked at a tenth");
        // A copy of the bound chest piece is put in the main inventory so the next tick can be
        // seen clearing it.
        player.getInventory().add(player.getItemBySlot(EquipmentSlot.CHEST).copy());
        TestHost.server().tick(1);
        assertFalse(player.getInventory().items.stream().anyMatch(BoundFightingArmorItem::isBound), "only the armor slots may hold it");

        // The armor state ends without the skill taking the pieces back itself.
        fightingGod.getOrCreateTag().putBoolean(FightingGodSkill.GOLDEN_ARMOR_ACTIVE, false);
        TestHost.server().tick(1);
        // The flint returns to the head, and the chest, empty before the cast, is left empty.
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.FLINT));
        assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertEquals(5_000, TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6);
    }

    @Test
    void aCloneKeepsItsInventoryClosedAndLeavesItEmptyWhenRemoved() {
        CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), TestHost.server().overworld());
        clone.inventory.setItem(0, new ItemStack(Items.FLINT));
        // Two stacks are placed and updateContainerEquipment is called, so the clone has both
        // inventory and equipment to clear on removal.
        clone.inventory.setItem(11, new ItemStack(Items.IRON_SWORD));
        clone.updateContainerEquipment();
        ServerPlayer owner = TestHost.join();
        clone.setOwnerUUID(owner.getUUID());
        // PASS means the interaction is declined.
        assertEquals(InteractionResult.PASS, clone.getInventoryInteraction(owner, InteractionHand.MAIN_HAND), "not even for its owner");
        clone.remove();
        assertTrue(clone.inventory.isEmpty());
        assertTrue(clone.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
    }
}
