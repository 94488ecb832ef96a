/*
 * Checks that the armor FIGHTING_GOD puts on is bound to its owner. Slots neither give a piece up
 * nor take one in, tossing returns null, and spawning it as an item entity fails. A copy in
 * another player's inventory disappears within a tick, and no bound piece drops on death.
 */
package com.misaria.feature.mushoku.item;

import com.misaria.TestHost;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BoundFightingArmorItemTest {
    @Test
    void theGoldenArmorIsWornByItsOwnerOnlyAndNeverReachesTheWorld() {
        ServerPlayer owner = TestHost.join();
        owner.moveTo(500, 64, 0);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(owner);
        assertTrue(skills.learnSkill(MisariaSkills.FIGHTING_GOD.get()));
        skills.handleSkillPress(skills.getSkill(MisariaSkills.FIGHTING_GOD.get()).orElseThrow(), 0, 0);
        ItemStack chest = owner.getItemBySlot(EquipmentSlot.CHEST);
        assertTrue(BoundFightingArmorItem.belongsTo(chest, owner));
        assertTrue(owner.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof BoundFightingArmorItem);

        // Finds the slot by identity (==), so it is the slot holding the very stack worn in the
        // chest slot.
        Slot worn = owner.inventoryMenu.slots.stream().filter(slot -> slot.getItem() == chest).findFirst().orElseThrow();
        assertFalse(worn.mayPickup(owner), "no slot gives a bound piece up");
        assertFalse(owner.inventoryMenu.getSlot(0).mayPlace(chest), "nor takes one in");
        // Flint is accepted by the same slot, so the refusal above is specific to the bound piece.
        assertTrue(owner.inventoryMenu.getSlot(0).mayPlace(new ItemStack(Items.FLINT)));
        // A null result means no item entity was created.
        assertNull(owner.drop(chest.copy(), true), "tossing is refused");
        ItemEntity loose = new ItemEntity(owner.level(), 500, 64, 0, chest.copy());
        assertFalse(owner.level().addFreshEntity(loose), "no bound piece spawns into the world");

        ServerPlayer thief = TestHost.join();
        thief.moveTo(510, 64, 0);
        // A copy is put straight into another player's inventory; the next server tick is expected
        // to remove it.
        thief.getInventory().add(chest.copy());
        TestHost.server().tick(1);
        assertFalse(thief.getInventory().contains(chest), "a bound piece vanishes from anyone else");

        owner.kill();
        // items() looks for any live item entity near the owner after death that still holds a
        // bound piece.
        assertTrue(items(owner).stream().noneMatch(item -> BoundFightingArmorItem.isBound(item.getItem())), "nor drops on death");
    }

    /**
     * Returns non-removed item entities within 8 blocks of the player's block.
     */
    private static java.util.List<ItemEntity> items(ServerPlayer near) {
        return near.level().getEntitiesOfClass(ItemEntity.class, new AABB(near.blockPosition()).inflate(8), item -> !item.isRemoved());
    }
}
