/*
 * Tests the basic gravity magics (Push, Pull, Gravity Amplification, circle amplification, Flight
 * and Almighty Push) by damage, motion, cost, cooldown and mastery. It also tests the general
 * casting rules: the EP needed to learn, the cast time, payment when the hold ends, the sneak cast
 * and the forced release. The last test covers what a player's death does to pins and to a stored
 * block-recovery record. The public static helpers at the end are shared with the other gravity
 * tests: caster builds a stone strip and sets energy, villager spawns a 1000-health target ahead
 * along +z, learn asserts learning, cast presses, holds and releases, and magicule reads the
 * current energy.
 */
package com.misaria.feature.gravity.magic;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForgeMod;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class GravityMagicsJobTest {
    @Test
    void pushShovesTheLookedAtTargetAwayAndHurtsIt() {
        // Each test uses its own x, so its stone strip and villagers never mix with another
        // test's.
        ServerPlayer caster = caster(7000, 1_000_000);
        Villager target = villager(caster, 6);
        ManasSkillInstance push = learn(caster, MisariaMagics.PUSH.get());
        cast(caster, push, 30);
        // The caster faces +z, so a shove away from the caster shows as a positive z velocity.
        assertTrue(target.getDeltaMovement().z > 1.5D, "shoved away along +z: " + target.getDeltaMovement());
        // With 1000 health the exact 90 damage can be read: 1000 − 90 = 910.
        assertEquals(1000.0F - 90.0F, target.getHealth(), 1e-3);
        assertEquals(1_000_000 - 4_000, magicule(caster), 1e-6);
        // One full cast gives a cooldown of 3 and 1 mastery.
        assertEquals(3, push.getCoolDown(0));
        assertEquals(1, push.getMastery());
    }

    @Test
    void aPushHeldPastItsCastUnderToggledQuagmireHitsWithTheOvercharge() {
        ServerPlayer caster = caster(7100, 1_000_000);
        Villager target = villager(caster, 5);
        ManasSkillInstance quagmire = learn(caster, MisariaSkills.QUAGMIRE.get());
        // handleSkillToggle returns true when Quagmire is switched on.
        assertTrue(SkillAPI.getSkillsFrom(caster).handleSkillToggle(quagmire));
        cast(caster, learn(caster, MisariaMagics.PUSH.get()), 80);
        // Holding for 80 ticks instead of 30 doubles the damage: 1000 − 2 × 90 = 820.
        assertEquals(1000.0F - 2 * 90.0F, target.getHealth(), 1e-3, "the x2 charge of the release");
    }

    @Test
    void pullYanksTheTargetTowardTheCasterAndHurtsIt() {
        ServerPlayer caster = caster(7200, 1_000_000);
        Villager target = villager(caster, 8);
        cast(caster, learn(caster, MisariaMagics.PULL.get()), 30);
        // A pull moves the villager back toward the caster, so its z velocity is below −1.5.
        assertTrue(target.getDeltaMovement().z < -1.5D, "pulled back along -z: " + target.getDeltaMovement());
        assertEquals(1000.0F - 75.0F, target.getHealth(), 1e-3);
    }

    @Test
    void gravityAmplificationPinsTheTargetUntilThePinExpires() {
        ServerPlayer caster = caster(7400, 1_000_000);
        Villager target = villager(caster, 6);
        cast(caster, learn(caster, MisariaMagics.GRAVITY_AMPLIFICATION.get()), 30);
        assertTrue(target.getDeltaMovement().y <= -0.95D);
        // Amplifier 19 is Slowness level 20.
        assertEquals(19, target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertTrue(target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN)));
        // The cast tick deals 22.5 at once, so health reads 977.5.
        assertEquals(1000.0F - 22.5F, target.getHealth(), 1e-3, "a quarter pulse on the cast tick");
        TestHost.server().tick(40);
        // 40 more ticks hold at least three 45-damage pulses: 1000 − 22.5 − 135 = 842.5 or less.
        assertTrue(target.getHealth() <= 1000.0F - 22.5F - 3 * 45.0F, "a 0.75 pin-damage pulse every 10 ticks: " + target.getHealth());
        // 100 ticks after the cast the 80-tick pin has ended, so health taken now stays the same
        // for the next 30 ticks.
        TestHost.server().tick(60);
        float afterExpiry = target.getHealth();
        TestHost.server().tick(30);
        assertEquals(afterExpiry, target.getHealth(), "the 80-tick pin is over");
        assertFalse(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void circleAmplificationPinsWhoStandsInTheAimedCircle() {
        ServerPlayer caster = caster(7600, 1_000_000);
        Villager inside = villager(caster, 6);
        Villager outside = villager(caster, 10);
        // The 15.1° downward look places the circle on the ground about 6 blocks ahead, around the
        // inside villager but not the one at 10.
        caster.setXRot(15.1F);
        cast(caster, learn(caster, MisariaMagics.GRAVITY_CIRCLE_AMPLIFICATION.get()), 30);
        // The circle pin is Slowness level 10, weaker than the single-target pin's level 20.
        assertEquals(9, inside.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(1000.0F - 15.0F, inside.getHealth(), 1e-3);
        assertNull(outside.getEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // The circle costs 8,000 magicules.
        assertEquals(1_000_000 - 8_000, magicule(caster), 1e-6);
    }

    @Test
    void flightTogglesCreativeFlightAndDrainsMagiculeUntilItRunsOut() {
        ServerPlayer caster = caster(7800, 1_000_000);
        ManasSkillInstance flight = learn(caster, MisariaMagics.FLIGHT.get());
        // Toggling Flight on gives the creative-flight attribute 1.0 and starts flying at once.
        assertTrue(SkillAPI.getSkillsFrom(caster).handleSkillToggle(flight));
        assertEquals(1.0D, caster.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT));
        assertTrue(caster.getAbilities().flying);
        TestHost.server().tick(40);
        // 40 ticks are 2 seconds at 20 ticks per second, so the drain is 2 × 800 = 1,600 and the
        // mastery 2 × 0.05 = 0.1.
        assertEquals(1_000_000 - 2 * 800, magicule(caster), 1e-6);
        assertEquals(0.1D, flight.getMastery(), 1e-9, "0.05 mastery a paid second");
        // 500 is below one second's 800 drain, so the next payment fails.
        TensuraStorages.getExistenceFrom(caster).setMagicule(500);
        TestHost.server().tick(20);
        // Switching off also removes creative flight and stops flying.
        assertFalse(flight.isToggled(), "switched off once a second's drain cannot be paid");
        assertEquals(0.0D, caster.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT));
        assertFalse(caster.getAbilities().flying);
    }

    @Test
    void almightyPushSendsAForwardWaveThatHurlsTargetsAndStripsTheSurface() {
        ServerPlayer caster = caster(9000, 1_000_000);
        // Grass replaces the stone along the wave's line at z 3..12, so a strip of bare surface
        // can be seen afterwards.
        for (int z = 3; z <= 12; z++) caster.serverLevel().setBlock(new BlockPos(9000, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        Villager target = villager(caster, 10);
        ManasSkillInstance push = learn(caster, MisariaMagics.ALMIGHTY_PUSH.get());
        // Almighty Push is held for 120 ticks, then costs 30,000 magicules with a 45-tick
        // cooldown.
        cast(caster, push, 120);
        assertEquals(45, push.getCoolDown(0));
        assertEquals(1_000_000 - 30_000, magicule(caster), 1e-6);
        TestHost.server().tick(4);
        // Either a fast +z velocity or a position already past z 15 shows the target was hurled.
        assertTrue(target.getDeltaMovement().z > 3.0D || target.getZ() > 15, "hurled forward: " + target.getDeltaMovement());
        // More than 50 damage from the wave.
        assertTrue(target.getHealth() < 1000.0F - 50.0F, "gravity_explode damage: " + target.getHealth());
        // Counts the blocks in the strip that became dirt; one is enough.
        long dirt = java.util.stream.IntStream.rangeClosed(3, 12)
                .filter(z -> caster.serverLevel().getBlockState(new BlockPos(9000, 63, z)).is(Blocks.DIRT)).count();
        assertTrue(dirt > 0, "grass in the wave's path turns to dirt");
    }

    @Test
    void castsAreGatedByEpCastTimeAndEnergyAndASneakCastIsAHarmlessShove() {
        ServerPlayer weak = caster(8000, 50_000);
        // 50,000 EP is below Push's 100,000, so learning fails and the message is sent.
        assertFalse(SkillAPI.getSkillsFrom(weak).learnSkill(MisariaMagics.PUSH.get().createDefaultInstance(), null),
                "Push needs 100,000 EP");
        assertEquals("You are too weak to learn this magic.", weak.getReceivedMessages().get(weak.getReceivedMessages().size() - 1).getString());

        ServerPlayer caster = caster(8200, 1_000_000);
        Villager target = villager(caster, 6);
        ManasSkillInstance push = learn(caster, MisariaMagics.PUSH.get());
        // Released at 29 ticks, one short of the 30-tick cast, so nothing happens and no cooldown
        // starts.
        cast(caster, push, 29);
        assertEquals(1000.0F, target.getHealth(), "released before the 30-tick cast");
        assertFalse(push.onCoolDown(0));

        SkillAPI.getSkillsFrom(caster).handleSkillPress(push, 0, 0);
        TestHost.server().tick(30);
        // The cast time is complete, but dropping to 3,999 just before release leaves too little
        // for the 4,000 cost.
        TensuraStorages.getExistenceFrom(caster).setMagicule(3_999);
        SkillAPI.getSkillsFrom(caster).handleSkillRelease(push, 0, 0, false);
        assertEquals(1000.0F, target.getHealth(), "4,000 magicules cannot be paid");
        // A refused release charges nothing, starts no cooldown and gives no mastery.
        assertEquals(3_999, magicule(caster), 1e-6);
        assertFalse(push.onCoolDown(0));
        assertEquals(0, push.getMastery());

        TensuraStorages.getExistenceFrom(caster).setMagicule(1_000_000);
        // Sneaking turns the full cast into a utility shove with no damage.
        caster.setShiftKeyDown(true);
        cast(caster, push, 30);
        assertEquals(1000.0F, target.getHealth(), "the sneak cast deals no damage");
        // The shove is 2.2 × 0.25 = 0.55 along z, within 0.05.
        assertEquals(2.2D * 0.25D, target.getDeltaMovement().z, 0.05D, "an uncharged utility shove");
    }

    @Test
    void heldMagicThatCanNoLongerBePaidIsReleasedWithoutCasting() {
        ServerPlayer caster = caster(8400, 1_000_000);
        Villager target = villager(caster, 6);
        ManasSkillInstance push = learn(caster, MisariaMagics.PUSH.get());
        SkillAPI.getSkillsFrom(caster).handleSkillPress(push, 0, 0);
        // Five ticks into the hold, the skill is listed as held.
        TestHost.server().tick(5);
        assertEquals(1, SkillAPI.getSkillsFrom(caster).getHeldSkills().size());
        // 3,000 can no longer cover Push's 4,000, so one tick later the held skill is released.
        TensuraStorages.getExistenceFrom(caster).setMagicule(3_000);
        TestHost.server().tick(1);
        assertTrue(SkillAPI.getSkillsFrom(caster).getHeldSkills().isEmpty(), "force-released");
        // After the forced release, 30 more ticks pass with no cast and no charge.
        TestHost.server().tick(30);
        assertEquals(1000.0F, target.getHealth());
        assertEquals(3_000, magicule(caster), 1e-6);
    }

    @Test
    void deathEndsThePlayersPinsAndItsRecoveryRecordFollowsTheRespawnedPlayer() {
        ServerPlayer caster = caster(8600, 1_000_000);
        Villager target = villager(caster, 6);
        cast(caster, learn(caster, MisariaMagics.GRAVITY_AMPLIFICATION.get()), 30);
        // Writes a recovery record in the older key's format: a dimension plus block entries, each
        // holding a packed position and a block-state id.
        CompoundTag legacy = new CompoundTag();
        legacy.putString("dimension", "minecraft:overworld");
        ListTag blocks = new ListTag();
        // y 70 can be placed, while y 1000 lies above the overworld's build height.
        for (int y : new int[] {70, 1000}) {
            CompoundTag block = new CompoundTag();
            block.putLong("pos", new BlockPos(8600, y, 3).asLong());
            block.putInt("state", Block.getId(Blocks.STONE.defaultBlockState()));
            blocks.add(block);
        }
        legacy.put("blocks", blocks);
        caster.getPersistentData().put("MisariaAlmightyPullRecovery", legacy);

        // Float.MAX_VALUE of out-of-world damage kills the caster at once.
        caster.hurt(caster.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
        assertTrue(caster.isDeadOrDying());
        // On death the stone at y 70 is put back right away.
        assertTrue(caster.serverLevel().getBlockState(new BlockPos(8600, 70, 3)).is(Blocks.STONE), "the loaded block is put back");
        // Respawning creates a new player object, so the check reads the record from the respawned
        // player.
        ServerPlayer respawned = TestHost.server().getPlayerList().respawn(caster, false, Entity.RemovalReason.KILLED);
        // Only the y 1000 position, which could not be placed, moves to the new key as a long
        // array of packed positions.
        assertArrayEquals(new long[] {new BlockPos(8600, 1000, 3).asLong()},
                respawned.getPersistentData().getCompound("MisariaPlanetaryDevastationRecovery").getLongArray("positions"),
                "the block that could not be placed yet is carried over");
        // The caster died, so the pin's damage must stop: health stays fixed for 30 ticks.
        float health = target.getHealth();
        TestHost.server().tick(30);
        assertEquals(health, target.getHealth(), "the pin ended with its caster");
    }

    /**
     * Lays a stone strip at y 63 over x−2..x+2 and z −2..12 and stands the player on it at (x +
     * 0.5, 64, 0.5). Yaw 0 faces +z and pitch 0 looks level. Both the maximum and the current
     * magicule are set to energy.
     */
    static ServerPlayer caster(int x, double energy) {
        ServerPlayer player = TestHost.join();
        for (int dx = -2; dx <= 2; dx++) {
            for (int z = -2; z <= 12; z++) {
                player.serverLevel().setBlock(new BlockPos(x + dx, 63, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        player.teleportTo(x + 0.5, 64, 0.5);
        player.setYRot(0);
        player.setXRot(0);
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(energy);
        TensuraStorages.getExistenceFrom(player).setMagicule(energy);
        return player;
    }

    /**
     * Spawns the villager at the caster's height, ahead along +z. Its 1000 health lets tests read
     * damage exactly, for example 1000 − 90.
     */
    public static Villager villager(ServerPlayer caster, double ahead) {
        Villager villager = new Villager(EntityType.VILLAGER, caster.serverLevel());
        villager.setPos(caster.getX(), caster.getY(), caster.getZ() + ahead);
        villager.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        villager.setHealth(1000);
        caster.serverLevel().addFreshEntity(villager);
        return villager;
    }

    public static ManasSkillInstance learn(ServerPlayer player, ManasSkill skill) {
        // The assertion names the skill, so a failed learn shows which one; the instance returned
        // is the one the player now holds.
        assertTrue(SkillAPI.getSkillsFrom(player).learnSkill(skill.createDefaultInstance(), null), "learns " + skill);
        return SkillAPI.getSkillsFrom(player).getSkill(skill).orElseThrow();
    }

    /** Presses the key, holds it for the ticks, then releases it. */
    public static void cast(ServerPlayer player, ManasSkillInstance instance, int ticks) {
        SkillAPI.getSkillsFrom(player).handleSkillPress(instance, 0, 0);
        TestHost.server().tick(ticks);
        SkillAPI.getSkillsFrom(player).handleSkillRelease(instance, 0, 0, false);
    }

    /**
     * Reads the current magicule from the player's existence storage.
     */
    public static double magicule(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).getMagicule();
    }
}
