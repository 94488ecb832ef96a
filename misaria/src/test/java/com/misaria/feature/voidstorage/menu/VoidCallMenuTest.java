/*
 * Exercises the server side of the Void call menu. In the first test, a caller in the Void pulls a
 * picked ally in with a shortened call duration, then ticks until the call runs out. The return is
 * held back for one tick while the world border shuts out both the return point and the spawn. In
 * the second test, the pick is made while sneaking, so the caller goes to the target: it fails
 * first where there is no ground and succeeds once a stone floor is laid. Helpers put a caller
 * into the Void, log every other player off and find a player's index in the menu.
 */
package com.misaria.feature.voidstorage.menu;

import com.misaria.TestHost;
import com.misaria.feature.voidstorage.world.VoidDimension;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VoidCallMenuTest {
    /**
     * These are the skill press modes handed to handleSkillPress. Mode 2 takes the caller into the
     * Void and mode 6 opens the call menu.
     */
    private static final int VOID = 2, VOID_CALL = 6;

    @Test
    void fromTheVoidAPickedPlayerIsCalledInAndSentBackWhenTheTimeRunsOut() {
        ServerPlayer caller = inTheVoid(39000), target = TestHost.join();
        target.moveTo(39100.5, 100, 39100.5, 0, 0);
        // Without gravity the target stays exactly where it was placed, so the later return can be
        // compared against that exact point.
        target.setNoGravity(true);
        TestHost.run(caller, "misaria ally add " + target.getGameProfile().getName());
        onlyTheTwoOnline(caller, target);
        ManasSkillInstance manGod = manGod(caller);
        skills(caller).handleSkillPress(manGod, 0, VOID_CALL);
        VoidCallMenu menu = assertInstanceOf(VoidCallMenu.class, caller.containerMenu);
        // The two-second duration is in force only around the click, and finally puts back 45 even
        // if the click throws. The timing checked below follows the shorter value, so the duration
        // read at the pick is the one that applies.
        MisariaConfig.VALUES.voidCallDuration.set(2);
        try {
            assertTrue(menu.clickMenuButton(caller, indexOf(menu, target)));
        } finally {
            MisariaConfig.VALUES.voidCallDuration.set(45);
        }
        assertTrue(VoidDimension.isVoid(target.level()));
        assertTrue(manGod.onCoolDown(VOID_CALL));
        assertTrue(target.getReceivedMessages().stream().anyMatch(m -> m.getString().equals(caller.getGameProfile().getName() + " called you into the Void.")));

        // Two seconds at 20 ticks each is 40 ticks. Ticking 39 leaves the target one tick short of
        // the end, so it is still in the Void.
        TestHost.server().tick(2 * 20 - 1);
        assertTrue(VoidDimension.isVoid(target.level()));
        WorldBorder border = TestHost.server().overworld().getWorldBorder();
        // A border centred a million blocks away with size 1000 leaves both the return point and
        // the spawn outside it, so the return due on this tick does not happen.
        border.setCenter(1_000_000, 1_000_000);
        border.setSize(1000);
        TestHost.server().tick(1);
        assertTrue(VoidDimension.isVoid(target.level()), "the border refuses both the return point and the spawn");
        // Once the default border is back, the next tick performs the held return to the exact
        // recorded point.
        border.setCenter(0, 0);
        border.setSize(WorldBorder.MAX_SIZE);
        TestHost.server().tick(1);
        assertEquals(TestHost.server().overworld(), target.level());
        assertEquals(new Vec3(39100.5, 100, 39100.5), target.position());
    }

    @Test
    void sneakingItGoesToThePickedPlayerWhereThereIsGroundToStandOn() {
        ServerPlayer caller = inTheVoid(39200), target = TestHost.join();
        target.moveTo(39300.5, 100, 39300.5, 0, 0);
        target.setNoGravity(true);
        onlyTheTwoOnline(caller, target);
        ManasSkillInstance manGod = manGod(caller);
        caller.setShiftKeyDown(true);
        skills(caller).handleSkillPress(manGod, 0, VOID_CALL);
        VoidCallMenu menu = assertInstanceOf(VoidCallMenu.class, caller.containerMenu);
        menu.clickMenuButton(caller, indexOf(menu, target));
        assertTrue(VoidDimension.isVoid(caller.level()), "no ground near the target");
        // A pick with no ground to land on still sets a cooldown of 15. The successful jump below
        // sets 180.
        assertEquals(15, manGod.getCoolDown(VOID_CALL));

        // This lays a 103 by 103 stone floor one block under the target's feet, reaching 51 blocks
        // each way. That matches the distance bound checked after the jump.
        for (int x = -51; x <= 51; x++) for (int z = -51; z <= 51; z++)
            target.level().setBlock(new BlockPos(39300 + x, 99, 39300 + z), Blocks.STONE.defaultBlockState(), 3);
        // The cooldown left by the failed attempt is cleared so that the second press is not
        // refused.
        manGod.setCoolDown(0, VOID_CALL);
        skills(caller).handleSkillPress(manGod, 0, VOID_CALL);
        menu = assertInstanceOf(VoidCallMenu.class, caller.containerMenu);
        assertTrue(menu.clickMenuButton(caller, indexOf(menu, target)));
        assertEquals(TestHost.server().overworld(), caller.level());
        // The caller lands at y 100, standing on the floor laid at y 99.
        assertEquals(100.0, caller.getY());
        assertTrue(caller.distanceTo(target) <= 51.0F, "distance " + caller.distanceTo(target));
        assertEquals(180, manGod.getCoolDown(VOID_CALL));
    }

    /**
     * Joins a player at (at + 0.5, 100, at + 0.5) without gravity, teaches Man God and presses
     * mode 2. It fails the test unless the player ends up in the Void. The start point is where
     * that player's return would land.
     */
    private static ServerPlayer inTheVoid(int at) {
        ServerPlayer caller = TestHost.join();
        caller.moveTo(at + 0.5, 100, at + 0.5, 0, 0);
        caller.setNoGravity(true);
        assertTrue(skills(caller).learnSkill(MisariaSkills.MAN_GOD.get()));
        skills(caller).handleSkillPress(manGod(caller), 0, VOID);
        assertTrue(VoidDimension.isVoid(caller.level()));
        return caller;
    }

    /** The menu lists at most 64 other players, so everyone else online (from other tests) logs off first. */
    private static void onlyTheTwoOnline(ServerPlayer caller, ServerPlayer target) {
        // The player list is copied because leave changes it while the loop is running.
        for (ServerPlayer other : List.copyOf(TestHost.server().getPlayerList().getPlayers()))
            if (other != caller && other != target) TestHost.server().leave(other);
    }

    private static int indexOf(VoidCallMenu menu, ServerPlayer player) {
        // Looks the player up by UUID among the listed targets and fails with an AssertionError if
        // the player is missing.
        for (int i = 0; i < menu.targetCount(); i++) if (menu.target(i).id().equals(player.getUUID())) return i;
        throw new AssertionError(player.getGameProfile().getName() + " is not listed");
    }

    private static ManasSkillInstance manGod(ServerPlayer player) {
        return skills(player).getSkill(MisariaSkills.MAN_GOD.get()).orElseThrow();
    }

    private static SkillStorage skills(ServerPlayer player) {
        return (SkillStorage) SkillAPI.getSkillsFrom(player);
    }
}
