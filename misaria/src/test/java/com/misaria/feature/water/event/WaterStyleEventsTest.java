/*
 * Tests the water style's event hooks. On login, stored data written under schema 7 is rebuilt as
 * schema 8 with the unlock flags reset. Respawn after death carries the arts into a separate tag.
 * Changing level or logging out ends an active guard. Inside the Water God's domain, intruders are
 * cut once per reaction window for teleporting, using items or skills, attacking and shooting,
 * while an ally is spared.
 */
package com.misaria.feature.water.event;

import com.misaria.TestHost;
import com.misaria.feature.voidstorage.world.VoidDimension;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WaterStyleEventsTest {
    @Test
    void loggingInRebuildsTheUnlockFlagsOverDataAnOlderSchemaLeft() {
        ServerPlayer player = TestHost.join();
        assertTrue(skills(player).learnSkill(MisariaSkills.WATER_SAINT.get()));
        CompoundTag old = new CompoundTag();
        // This old tag stores schema 7 and arts 3. After rejoining, it must read schema 8, arts 0
        // and unique_initialized set.
        old.putInt("schema_version", 7);
        old.putInt("arts", 3);
        player.getPersistentData().put("misaria_water_style", old);
        TestHost.server().leave(player);

        // Joining again under the same name runs the login handling over the stored tag.
        ServerPlayer back = TestHost.server().join(player.getGameProfile().getName());
        CompoundTag root = back.getPersistentData().getCompound("misaria_water_style");
        assertEquals(8, root.getInt("schema_version"));
        assertEquals(0, root.getInt("arts"));
        assertTrue(root.getBoolean("unique_initialized"));
    }

    @Test
    void aDeathCloneKeepsTheArtsAndLeavingOrChangingLevelEndsTheActiveArt() {
        ServerPlayer player = TestHost.op(TestHost.join());
        assertTrue(skills(player).learnSkill(MisariaSkills.WATER_SAINT.get()));
        TestHost.run(player, "misaria water master riptide_severance");
        // Respawn yields a new player object. It must keep the mastered art in a tag that is not
        // the same object as the old one.
        ServerPlayer respawned = TestHost.server().getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        assertTrue(WaterStyleData.isMastered(respawned, WaterStyleData.Art.RIPTIDE_SEVERANCE));
        assertNotSame(player.getPersistentData().getCompound("misaria_water_style"), respawned.getPersistentData().getCompound("misaria_water_style"));

        ManasSkillInstance water = skills(respawned).getSkill(MisariaSkills.WATER_SAINT.get()).orElseThrow();
        skills(respawned).handleSkillPress(water, 0, 0);
        // While the guard is up, mode 0 is not yet on cooldown. The cooldown only starts when the
        // guard ends.
        assertFalse(water.onCoolDown(0), "the guard is up");
        // Moving to the Void level ends the guard, and mode 0 goes on cooldown.
        respawned.teleportTo(TestHost.server().getLevel(VoidDimension.LEVEL_KEY), 0.5, 128, 0.5, 0, 0);
        assertTrue(water.onCoolDown(0), "the guard ended with the level change");

        // The cooldown is cleared so the guard can be raised again for the logout case.
        water.setCoolDown(0, 0);
        skills(respawned).handleSkillPress(water, 0, 0);
        TestHost.server().leave(respawned);
        assertTrue(water.onCoolDown(0), "the guard ended with the logout");
    }

    @Test
    void insideTheDomainTeleportsItemUseSkillsAttacksAndShotsAreCutOncePerReactionWindow() {
        ServerPlayer god = TestHost.op(TestHost.join());
        god.moveTo(35000.5, 100, 35000.5, 0, 0);
        god.setNoGravity(true);
        ServerPlayer intruder = TestHost.op(TestHost.join()), ally = TestHost.op(TestHost.join());
        for (ServerPlayer player : new ServerPlayer[]{intruder, ally}) {
            // The intruder stands three blocks from the god on both x and z, with the ally one
            // block further along x. Both face back with yaw 180.
            player.moveTo(player == ally ? 35004.5 : 35003.5, 100, 35003.5, 180, 0);
            player.setNoGravity(true);
            // A health of one million means the cuts never kill, so each check can compare health
            // before and after.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1.0E6);
            player.setHealth(1.0E6F);
        }
        // The ally is registered before the domain opens.
        TestHost.run(god, "misaria ally add " + ally.getGameProfile().getName());
        assertTrue(skills(god).learnSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()));
        TestHost.run(god, "misaria water master all");
        skills(god).handleSkillPress(skills(god).getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).orElseThrow(), 0, 6);
        assertTrue(skills(intruder).learnSkill(MisariaSkills.WATER_SAINT.get()));
        // A shield gives the item-use action something to use.
        intruder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHIELD));

        // The actions run in this order: a teleport inside the domain, a shield use, a Water Saint
        // mode 0 press, an attack on the ally and a snowball shot.
        List<Runnable> actions = List.of(
                () -> TestHost.run(intruder, "tp 35003.5 100 35003.5"),
                () -> intruder.gameMode.useItem(intruder, intruder.level(), intruder.getMainHandItem(), InteractionHand.MAIN_HAND),
                () -> skills(intruder).handleSkillPress(skills(intruder).getSkill(MisariaSkills.WATER_SAINT.get()).orElseThrow(), 0, 0),
                () -> intruder.attack(ally),
                () -> {
                    // A snowball owned by the intruder is spawned two blocks above it inside the
                    // domain.
                    Snowball snowball = EntityType.SNOWBALL.create(intruder.level());
                    snowball.setOwner(intruder);
                    snowball.moveTo(35003.5, 102, 35003.5, 0, 0);
                    intruder.level().addFreshEntity(snowball);
                });
        for (Runnable action : actions) {
            // Five ticks between actions let the previous window lapse. The first run of an action
            // must lower health, and an immediate second run must leave it unchanged.
            TestHost.server().tick(5);
            float health = intruder.getHealth();
            action.run();
            assertTrue(intruder.getHealth() < health, "cut " + actions.indexOf(action));
            float cut = intruder.getHealth();
            action.run();
            assertEquals(cut, intruder.getHealth(), "one cut per window " + actions.indexOf(action));
        }
        float allyHealth = ally.getHealth();
        // The ally teleports to its own spot inside the domain, and its health must stay the same.
        TestHost.run(ally, "tp 35004.5 100 35003.5");
        assertEquals(allyHealth, ally.getHealth(), "allies are spared");
    }

    private static SkillStorage skills(ServerPlayer player) {
        return (SkillStorage) SkillAPI.getSkillsFrom(player);
    }
}
