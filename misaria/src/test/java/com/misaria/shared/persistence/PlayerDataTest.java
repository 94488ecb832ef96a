/*
 * Checks personal ally data. The ally command enforces the configured cap, and allies, progress
 * and the all-damage flag survive leaving and rejoining. A summon owned by the player will not
 * hurt the owner's ally but still hurts others.
 */
package com.misaria.shared.persistence;

import com.misaria.TestHost;
import com.misaria.platform.config.MisariaConfig;

import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlayerDataTest {
    @Test
    void alliesAreCappedKeptAcrossALoginAndSharedWithTheOwnersSummons() {
        ServerPlayer owner = TestHost.join(), friend = TestHost.join(), stranger = TestHost.join();
        // The cap is lowered to 1 so the second add is refused; the finally block puts 64 back.
        MisariaConfig.VALUES.maxPersonalAllies.set(1);
        try {
            TestHost.run(owner, "misaria ally add " + friend.getGameProfile().getName());
            assertEquals("Your ally list is full (at most 1 allies).", TestHost.run(owner, "misaria ally add " + stranger.getGameProfile().getName()));
        } finally {
            MisariaConfig.VALUES.maxPersonalAllies.set(64);
        }
        MisariaPlayerData.setProgress(owner, "north_bosses", 3);
        TestHost.run(owner, "misaria ally allDamage true");
        TestHost.server().leave(owner);
        // Rejoining by name gives a fresh player object, so these checks read data that had to be
        // saved and loaded again.
        ServerPlayer back = TestHost.server().join(owner.getGameProfile().getName());
        assertTrue(MisariaPlayerData.hasAlly(back, friend));
        assertEquals(3, MisariaPlayerData.progress(back, "north_bosses"));
        assertTrue(MisariaPlayerData.protectsAllDamage(back));

        Villager summon = EntityType.VILLAGER.create(back.level());
        summon.moveTo(back.getX(), back.getY(), back.getZ() + 2, 0, 0);
        back.level().addFreshEntity(summon);
        // Permanent ownership links the summon to the player, so the player's allies become the
        // summon's allies too.
        TensuraStorages.getExistenceFrom(summon).setPermanentOwner(back.getUUID());
        assertFalse(friend.hurt(back.damageSources().mobAttack(summon), 2.0F), "the summon spares its controller's ally");
        // The stranger was never added, so the same summon's hit on them lands.
        assertTrue(stranger.hurt(back.damageSources().mobAttack(summon), 2.0F));
    }
}
