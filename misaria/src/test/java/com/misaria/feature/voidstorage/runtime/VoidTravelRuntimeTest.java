/*
 * Tests travel into and out of the Void with Man God's mode 2. A plain press moves the player to a
 * cell of its own at y 128, and after the cooldown a second press brings it back to where it left.
 * A sneaking press sends a target through instead. With no recorded entry, the return goes to the
 * world spawn. Helpers join a player at a given spot with Man God learned and fetch the skill.
 */
package com.misaria.feature.voidstorage.runtime;

import com.misaria.TestHost;
import com.misaria.feature.voidstorage.world.VoidDimension;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VoidTravelRuntimeTest {
    /**
     * Man God's press mode for Void travel.
     */
    private static final int VOID = 2;

    @Test
    void theVoidTakesManGodToHisOwnCellAndBackToWhereHeLeft() {
        ServerPlayer player = manGod(38000), other = manGod(38100);
        ManasSkillInstance manGod = manGod(player);
        skills(player).handleSkillPress(manGod, 0, VOID);
        assertTrue(VoidDimension.isVoid(player.level()));
        Vec3 cell = player.position();
        assertEquals(128.0, cell.y);
        // This checks that the arrival x sits 8.5 blocks into a 128-block period. For example, x =
        // 264.5 gives floorMod(264, 128) = 8 plus the fraction 0.5, which is 8.5.
        assertEquals(8.5, Math.floorMod((long) Math.floor(cell.x), 128L) + cell.x - Math.floor(cell.x), 1.0E-9, "a cell centre");
        // A guard tag is written on arrival and must be gone after 11 ticks.
        assertTrue(player.getPersistentData().contains("misaria_void_transfer_guard"));
        TestHost.server().tick(11);
        assertFalse(player.getPersistentData().contains("misaria_void_transfer_guard"), "the arrival guard expires");

        // A press made straight after arriving is refused because of the cooldown. After 5 * 20 =
        // 100 ticks the same press brings the player back.
        skills(player).handleSkillPress(manGod, 0, VOID);
        assertTrue(VoidDimension.isVoid(player.level()), "on cooldown");
        TestHost.server().tick(5 * 20);
        skills(player).handleSkillPress(manGod, 0, VOID);
        assertEquals(TestHost.server().overworld(), player.level());
        assertEquals(new Vec3(38000.5, 100, 38000.5), player.position());

        skills(other).handleSkillPress(manGod(other), 0, VOID);
        assertTrue(VoidDimension.isVoid(other.level()));
        assertNotEquals(cell, other.position(), "each traveller has a cell of its own");
        // Clearing the cooldown allows an immediate re-entry, which must reach the same cell as
        // the first trip.
        manGod.setCoolDown(0, VOID);
        skills(player).handleSkillPress(manGod, 0, VOID);
        assertEquals(cell, player.position(), "the same cell again");
    }

    @Test
    void sneakingAtATargetSendsItThroughTheVoidAndBack() {
        ServerPlayer player = manGod(38200), target = TestHost.join();
        // The target stands three blocks from the player along z with yaw 180, facing back at the
        // player, and is the one sent into the Void by the sneaking press.
        target.moveTo(38200.5, 100, 38203.5, 180, 0);
        target.setNoGravity(true);
        ManasSkillInstance manGod = manGod(player);
        player.setShiftKeyDown(true);
        skills(player).handleSkillPress(manGod, 0, VOID);
        assertTrue(VoidDimension.isVoid(target.level()));
        assertEquals(TestHost.server().overworld(), player.level());
        assertTrue(manGod.onCoolDown(VOID));
        // returnFromVoid is called directly; it must report true and put the target back on its
        // recorded spot.
        assertTrue(VoidTravelRuntime.returnFromVoid(target));
        assertEquals(new Vec3(38200.5, 100, 38203.5), target.position());
    }

    @Test
    void withoutARecordedEntryTheVoidReturnsToTheWorldSpawn() {
        ServerPlayer player = manGod(38300);
        // A direct teleport puts the player in the Void without going through the skill, so no
        // entry point is recorded.
        player.teleportTo(TestHost.server().getLevel(VoidDimension.LEVEL_KEY), 50.5, 128, 50.5, 0, 0);
        skills(player).handleSkillPress(manGod(player), 0, VOID);
        assertEquals(TestHost.server().overworld(), player.level());
        // The expected spot is the bottom centre of the shared spawn block, raised by one.
        assertEquals(Vec3.atBottomCenterOf(TestHost.server().overworld().getSharedSpawnPos()).add(0, 1, 0), player.position());
    }

    private static ServerPlayer manGod(int at) {
        ServerPlayer player = TestHost.join();
        player.moveTo(at + 0.5, 100, at + 0.5, 0, 0);
        player.setNoGravity(true);
        assertTrue(skills(player).learnSkill(MisariaSkills.MAN_GOD.get()));
        return player;
    }

    private static ManasSkillInstance manGod(ServerPlayer player) {
        return skills(player).getSkill(MisariaSkills.MAN_GOD.get()).orElseThrow();
    }

    private static SkillStorage skills(ServerPlayer player) {
        return (SkillStorage) SkillAPI.getSkillsFrom(player);
    }
}
