/*
 * Exercises item theft through ItemTheftAccess, TheftService, TheftRecovery and the Curios layer
 * on live players and a villager. The first test covers which slots are offered with and without
 * equipment, the config bans and toggles, single-use entries and the fallback when Curios is
 * absent. The second covers stolen items held back while the thief's inventory is full. Global
 * config values are put back in finally blocks.
 */
package com.misaria.feature.konosuba;

import com.misaria.TestHost;
import com.misaria.platform.compat.CuriosTheftCompat;
import com.misaria.platform.config.PickpocketConfig;
import com.misaria.registry.MisariaItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TheftJobTest {
    @Test
    void itemTheftReachesInventoriesAndEquipmentOnlyWhereTheRulesAllow() {
        ServerPlayer thief = TestHost.join(), owner = TestHost.join();
        owner.getInventory().setItem(2, new ItemStack(Items.SNOWBALL, 1));
        owner.getInventory().setItem(30, new ItemStack(Items.SNOWBALL, 4));
        // Slot 2 is in the hotbar, slot 30 in the main inventory and slot 38 in armour.
        owner.getInventory().setItem(38, new ItemStack(MisariaItems.IMMORTAL_ARMOR_CHESTPLATE.get()));
        // Without equipment only the main inventory shows; with it the hotbar too, never bound armour.
        assertEquals(List.of(4), counts(ItemTheftAccess.entries(owner, false)));
        // The stack of 1 from hotbar slot 2 comes ahead of the 4 from slot 30.
        assertEquals(List.of(1, 4), counts(ItemTheftAccess.entries(owner, true)));
        // Without equipment the stack of 4 is the only candidate, so the random pick is fixed.
        assertTrue(TheftService.stealRandomItem(thief, owner, false));
        assertEquals(4, thief.getInventory().countItem(Items.SNOWBALL));
        assertTrue(owner.getInventory().getItem(30).isEmpty());

        // Bans: a shared banned item, a disabled target type.
        PickpocketConfig.BANNED_ITEMS.set(List.of("minecraft:snowball"));
        try {
            // The banned id removes every snowball, hotbar included, which leaves nothing to
            // offer.
            assertTrue(ItemTheftAccess.entries(owner, true).isEmpty());
        } finally {
            PickpocketConfig.BANNED_ITEMS.set(List.of());
        }
        PickpocketConfig.PLAYERS.enabled.set(false);
        try {
            // Disabling player targets refuses the theft even with equipment allowed.
            assertFalse(TheftService.stealRandomItem(thief, owner, true));
        } finally {
            PickpocketConfig.PLAYERS.enabled.set(true);
        }

        // A mob without an item handler falls back to its equipment; an entry extracts once.
        Villager villager = EntityType.VILLAGER.create(thief.level());
        villager.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SNOWBALL, 2));
        thief.level().addFreshEntity(villager);
        ItemTheftAccess.Entry entry = ItemTheftAccess.entries(villager, true).get(0);
        // The villager's main-hand stack becomes the entry, and extracting takes all 2 and empties
        // the hand.
        assertEquals(2, entry.extract().getCount());
        assertTrue(villager.getMainHandItem().isEmpty());
        villager.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SNOWBALL, 2));
        assertTrue(entry.extract().isEmpty(), "single use");
        // Named mobs keep their items when pet protection is on.
        villager.setCustomName(Component.literal("Rex"));
        PickpocketConfig.MOBS.protectPetItems.set(true);
        try {
            assertTrue(ItemTheftAccess.entries(villager, true).isEmpty());
        } finally {
            PickpocketConfig.MOBS.protectPetItems.set(false);
        }
        villager.discard();

        // Curios is not loaded: its reflection path offers nothing and hands every stack back.
        assertTrue(CuriosTheftCompat.slots(owner).isEmpty());
        assertTrue(CuriosTheftCompat.extract(owner, 0).isEmpty());
        assertFalse(CuriosTheftCompat.insert(owner, 0, new ItemStack(Items.SNOWBALL)));
        // The whole stack of 3 comes back as the remainder, so the caller keeps what Curios could
        // not take.
        assertEquals(3, CuriosTheftCompat.insertRemainder(owner, 0, new ItemStack(Items.SNOWBALL, 3)).getCount());
    }

    @Test
    void pendingStolenItemsAreDeliveredWhenThereIsRoomAndBlockFurtherTheft() {
        ServerPlayer thief = TestHost.join(), owner = TestHost.join();
        owner.getInventory().setItem(20, new ItemStack(Items.SNOWBALL, 3));
        // Slots 0 to 35 cover the hotbar and main inventory, which leaves no room.
        for (int slot = 0; slot < 36; slot++) thief.getInventory().setItem(slot, new ItemStack(Items.IRON_SWORD));
        TheftRecovery.retain(thief, new ItemStack(Items.SNOWBALL, 20));
        assertTrue(TheftRecovery.pending(thief));
        assertFalse(TheftService.stealRandomItem(thief, owner, false), "a thief with pending items may not steal");
        TestHost.server().tick(20);
        // A second of ticks passes, but with no free slot nothing is delivered.
        assertTrue(TheftRecovery.pending(thief), "a full inventory keeps them pending");
        thief.getInventory().setItem(0, ItemStack.EMPTY);
        thief.getInventory().setItem(1, ItemStack.EMPTY);
        TestHost.server().tick(20);
        // Snowballs stack to 16, so the 20 need both freed slots: 16 and 4.
        assertEquals(20, thief.getInventory().countItem(Items.SNOWBALL), "delivered as stacks of 16 and 4");
        assertFalse(TheftRecovery.pending(thief));
    }

    /**
     * Reads each entry's display count, in entry order.
     */
    private static List<Integer> counts(List<ItemTheftAccess.Entry> entries) {
        return entries.stream().map(entry -> entry.display().getCount()).toList();
    }
}
