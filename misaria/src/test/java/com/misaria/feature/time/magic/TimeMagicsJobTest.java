/*
 * Job tests for Divination, Time Stop and Time Reverse, running on a shared host server. The local
 * caster and hit helpers work with villager, learn, cast and magicule, which are statically
 * imported from GravityMagicsJobTest. Each player that caster builds stands on its own stone
 * floor, at an x-coordinate that keeps one case's players and villagers apart from the others.
 * Several cases change the shared TIME config and restore it in finally blocks, so later cases see
 * defaults. Entities are frozen and released by ticking the server, and the checks read
 * TimeMagicRuntime.isFrozen together with the entity flags.
 */
package com.misaria.feature.time.magic;

import com.misaria.TestHost;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.gravity.magic.GravityMagicsJobTest.*;
import static org.junit.jupiter.api.Assertions.*;

class TimeMagicsJobTest {
    /**
     * This is a handle to the live, shared config, and every change made through it has to be
     * undone before a case ends.
     */
    private static final MisariaMagicRaceConfig.Time TIME = MisariaMagicRaceConfig.VALUES.time;

    @Test
    void divinationDodgesWeakerAttackersForItsWindowAndStartsTheSharedCooldown() {
        // The weak attacker has 1,000,000, half the caster's 2,000,000, which is below the 0.8
        // ratio. The strong attacker has 10,000,000, which is well above it.
        ServerPlayer caster = caster(14000, 2_000_000);
        ManasSkillInstance divination = learn(caster, MisariaMagics.DIVINATION.get());
        ServerPlayer weak = caster(14000, 1_000_000);
        ServerPlayer strong = caster(14000, 10_000_000);
        assertTrue(hit(caster, weak), "no window yet");
        // Releasing after 39 ticks, one short of the 40-tick cast, gives no window and no dodge.
        cast(caster, divination, 39);
        assertTrue(hit(caster, weak), "released one tick before the 40-tick cast");
        cast(caster, divination, 40);
        // The full 40-tick cast opens the window and sets mode 0's cooldown to 300.
        assertEquals(300, divination.getCoolDown(0), "the shared time cooldown");
        // Twenty attempts with no landed hit show that the dodge below 0.8 of the caster's EP does
        // not depend on a roll.
        for (int attempt = 0; attempt < 20; attempt++) assertFalse(hit(caster, weak), "always dodged below 0.8 of the caster's EP");
        // Setting the overwhelmed chance to 0 makes the strong attacker's hit certain rather than
        // random.
        TIME.divinationOverwhelmedChance.set(0.0D);
        try {
            assertTrue(hit(caster, strong), "an overwhelming attacker with a 0 chance always lands");
        } finally {
            TIME.divinationOverwhelmedChance.set(TIME.divinationOverwhelmedChance.getDefault());
        }
        // After 200 ticks the window has closed, so a weak hit lands again.
        TestHost.server().tick(200);
        assertTrue(hit(caster, weak), "the 200-tick window is over");
    }

    @Test
    void timeStopFreezesTheSphereButSparesTheCasterAndAlliesAndEndsOnTheNextPress() {
        ServerPlayer caster = caster(14200, 100_000_000);
        ServerPlayer ally = caster(14202, 1_000);
        // The ally is registered through the server command before the stop is cast, so the stop
        // sees the ally when it freezes the sphere.
        TestHost.run(caster, "misaria ally add " + ally.getGameProfile().getName());
        // The villager made with 3 is expected inside the sphere and the one made with 10 outside
        // it.
        Villager inside = villager(caster, 3);
        Villager outside = villager(caster, 10);
        ManasSkillInstance stop = learn(caster, MisariaMagics.TIME_STOP.get());
        cast(caster, stop, 800);
        TestHost.server().tick(2);
        assertTrue(TimeMagicRuntime.isFrozen(inside));
        assertFalse(TimeMagicRuntime.isFrozen(ally), "allies are spared");
        assertFalse(TimeMagicRuntime.isFrozen(outside));
        assertFalse(TimeMagicRuntime.isFrozen(caster));
        assertTrue(inside.isNoAi() && inside.isNoGravity());
        Vec3 held = inside.position();
        // A push is applied, and the position is still unchanged one tick later, which shows the
        // entity is reset in place every tick and not only at the moment of freezing.
        inside.setDeltaMovement(2, 0, 0);
        TestHost.server().tick(1);
        assertEquals(held, inside.position(), "held in place every tick");
        assertTrue(caster.hasEffect(MisariaMobEffects.TIME_STOP_TINT));
        double before = magicule(caster);
        TestHost.server().tick(10);
        // 10 ticks at 5,000 each is 50,000, which is 100,000 for each 20-tick second at the
        // default radius.
        assertEquals(before - 10 * 5_000, magicule(caster), 1e-3, "100,000 a second at the default radius");

        // A one-tick press while the stop is active ends the stop and does not cast a new one.
        cast(caster, stop, 1);
        assertFalse(TimeMagicRuntime.isFrozen(inside));
        // Freezing set no-AI and no-gravity on the villager, and ending the stop restores the
        // villager's own values.
        assertFalse(inside.isNoAi() || inside.isNoGravity(), "its own flags come back");
        assertEquals(300, stop.getCoolDown(0));
        assertTrue(caster.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY)), "the aftermath");
        // After 5 more ticks the villager is still free, so the ending press did not start a
        // second stop.
        TestHost.server().tick(5);
        assertFalse(TimeMagicRuntime.isFrozen(inside), "the ending press cast no new stop");
    }

    @Test
    void frozenEntitiesCannotActHitOrBeHitByTheirProjectiles() {
        ServerPlayer caster = caster(14400, 100_000_000);
        ServerPlayer frozen = caster(14402, 1_000_000);
        ManasSkillInstance push = learn(frozen, MisariaMagics.PUSH.get());
        Villager villager = villager(caster, 4);
        cast(caster, learn(caster, MisariaMagics.TIME_STOP.get()), 800);
        // The snowball spawns 2 blocks ahead of the caster at y 66, inside the sphere, and is
        // frozen with everything else.
        Snowball snowball = new Snowball(caster.serverLevel(), caster.getX(), 66, caster.getZ() + 2);
        caster.serverLevel().addFreshEntity(snowball);
        TestHost.server().tick(2);
        assertTrue(TimeMagicRuntime.isFrozen(frozen));
        assertTrue(TimeMagicRuntime.isFrozen(snowball));

        SkillAPI.getSkillsFrom(frozen).handleSkillPress(push, 0, 0);
        assertTrue(SkillAPI.getSkillsFrom(frozen).getHeldSkills().isEmpty(), "no skill activates");
        // The blocks at y 63 belong to the stone floor that caster laid at x 14402, so a refusal
        // here comes from the freeze and not from an empty position.
        assertFalse(frozen.gameMode.destroyBlock(new BlockPos(14402, 63, 1)), "no block breaks");
        assertFalse(frozen.gameMode.handleBlockBreakAction(new BlockPos(14402, 63, 2), Direction.UP));
        frozen.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHIELD));
        frozen.startUsingItem(InteractionHand.MAIN_HAND);
        assertFalse(frozen.isUsingItem(), "no item is used");
        assertFalse(villager.hurt(frozen.damageSources().source(DamageTypes.PLAYER_ATTACK, frozen), 5.0F), "no damage is dealt");

        Villager target = villager(caster, 0);
        // The target sits 1 block under the frozen snowball, so an unfrozen snowball would hit it
        // within the 3 ticks.
        target.setPos(snowball.getX(), snowball.getY() - 1, snowball.getZ());
        TestHost.server().tick(3);
        assertFalse(snowball.isRemoved(), "a frozen projectile does not impact");
    }

    @Test
    void timeReverseRewindsJournaledBlocksAndRevivesTheFallen() {
        TestHost.server();
        // Time Reverse's cast is shortened to 20 ticks so that the rewind fits into the ticks run
        // below.
        TIME.timeReverseCastTicks.set(20);
        try {
            ServerPlayer caster = caster(14600, 100_000_000);
            ServerLevel level = caster.serverLevel();
            ManasSkillInstance reverse = learn(caster, MisariaMagics.TIME_REVERSE.get());
            Villager fallen = villager(caster, 4);
            UUID fallenId = fallen.getUUID();
            BlockPos crop = new BlockPos(14600, 64, 3);
            level.setBlock(crop, Blocks.SAND.defaultBlockState(), 3);
            // These 20 ticks let the sand placement settle before the change that is to be
            // rewound.
            TestHost.server().tick(20);
            level.setBlock(crop, Blocks.GRAVEL.defaultBlockState(), 3);
            // The gravel is reported as a crop-grow change from sand, which puts it in the journal
            // that the rewind replays.
            NeoForge.EVENT_BUS.post(new CropGrowEvent.Post(level, crop, Blocks.SAND.defaultBlockState(), Blocks.GRAVEL.defaultBlockState()));
            // 5,000 damage kills the villager, and the 25 ticks after it let the body be removed,
            // so the UUID lookup returns null.
            fallen.hurt(fallen.damageSources().generic(), 5_000.0F);
            TestHost.server().tick(25);
            assertNull(level.getEntity(fallenId));

            SkillAPI.getSkillsFrom(caster).handleSkillPress(reverse, 0, 0);
            // 20 ticks are the cast and 40 are spent rewinding.
            TestHost.server().tick(20 + 40);
            assertTrue(level.getBlockState(crop).is(Blocks.SAND), "the grown block is rewound");
            assertTrue(level.getEntity(fallenId) instanceof LivingEntity revived && revived.isAlive(), "the fallen villager returns");
            // 60 ticks at 8,000 each is 480,000, and 8,000 a tick is 160,000 for each 20-tick
            // second.
            assertTrue(magicule(caster) < 100_000_000 - 60 * 8_000, "160,000 a rewound second");
            SkillAPI.getSkillsFrom(caster).handleSkillRelease(reverse, 0, 0, false);
            // After the release, the cooldown reads 300 and one rewind has added 1 to mastery.
            assertEquals(300, reverse.getCoolDown(0), "the recovery cooldown, then the shared one");
            assertEquals(1, reverse.getMastery());
        } finally {
            TIME.timeReverseCastTicks.set(TIME.timeReverseCastTicks.getDefault());
        }
    }

    @Test
    void timeReverseIsGrantedToAMasterOfAllMagicOnlyWhileEnabled() {
        ServerPlayer disabled = caster(14800, 100_000_000);
        ServerPlayer enabled = caster(14804, 100_000_000);
        // Afterwards the flag is set back to true rather than to its default, so the enabled
        // player below relies on true.
        TIME.enableTimeReverse.set(false);
        try {
            masterAllMagic(disabled);
            // 40 ticks give the server time to check the grant, so the absence here is not just a
            // matter of timing.
            TestHost.server().tick(40);
            assertFalse(SkillAPI.getSkillsFrom(disabled).getSkill(MisariaMagics.TIME_REVERSE.get()).isPresent());
        } finally {
            TIME.enableTimeReverse.set(true);
        }
        masterAllMagic(enabled);
        TestHost.server().tick(40);
        assertTrue(SkillAPI.getSkillsFrom(enabled).getSkill(MisariaMagics.TIME_REVERSE.get()).isPresent());
    }

    @Test
    void aTimeStopEndsWhenItCannotBePaidItsCasterLeavesOrTheServerStopsAndDivinationEndsWithDeath() {
        // The maximum is 5,000,000 but only 20,000 is available, which pays for exactly 4 ticks at
        // 5,000 each.
        ServerPlayer poor = caster(15000, 5_000_000);
        Villager villager = villager(poor, 3);
        ManasSkillInstance stop = learn(poor, MisariaMagics.TIME_STOP.get());
        TensuraStorages.getExistenceFrom(poor).setMagicule(20_000);
        cast(poor, stop, 800);
        TestHost.server().tick(2);
        assertTrue(TimeMagicRuntime.isFrozen(villager));
        TestHost.server().tick(4);
        // After 2 + 4 ticks, the 20,000 has been used up and the stop has ended.
        assertFalse(TimeMagicRuntime.isFrozen(villager), "4 ticks of 5,000 left the caster short");

        ServerPlayer leaving = caster(15200, 100_000_000);
        Villager other = villager(leaving, 3);
        cast(leaving, learn(leaving, MisariaMagics.TIME_STOP.get()), 800);
        TestHost.server().tick(2);
        assertTrue(TimeMagicRuntime.isFrozen(other));
        // The caster leaving releases the entities it froze, with no extra ticks needed.
        TestHost.server().leave(leaving);
        assertFalse(TimeMagicRuntime.isFrozen(other));
        assertFalse(other.isNoAi());

        ServerPlayer stopping = caster(15300, 100_000_000);
        Villager held = villager(stopping, 3);
        cast(stopping, learn(stopping, MisariaMagics.TIME_STOP.get()), 800);
        TestHost.server().tick(2);
        // Posting the stopping event directly releases frozen entities and restores their flags,
        // while the host server itself keeps running.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(stopping.server));
        assertFalse(TimeMagicRuntime.isFrozen(held));
        assertFalse(held.isNoAi() || held.isNoGravity(), "a server stop gives frozen entities their flags back");

        ServerPlayer seer = caster(15400, 2_000_000);
        ServerPlayer weak = caster(15400, 1_000);
        cast(seer, learn(seer, MisariaMagics.DIVINATION.get()), 40);
        assertFalse(hit(seer, weak));
        // Float.MAX_VALUE fell-out-of-world damage kills the seer, and the respawn returns a new
        // player object, which the window must not carry over to.
        seer.hurt(seer.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
        ServerPlayer respawned = TestHost.server().getPlayerList().respawn(seer, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        assertTrue(hit(respawned, weak), "the window died with its caster");
    }

    /** Gives the player every other magic mastered, as a saved player who earned them would load. */
    private static void masterAllMagic(ServerPlayer player) {
        // Each registered Magic except Time Reverse is created at max mastery and stored with
        // updateSkill, so the grant check sees every other magic mastered.
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (!(skill instanceof Magic) || skill == MisariaMagics.TIME_REVERSE.get()) continue;
            ManasSkillInstance instance = skill.createDefaultInstance();
            instance.setMastery(instance.getMaxMastery());
            SkillAPI.getSkillsFrom(player).updateSkill(instance, true);
        }
    }

    /** Whether a 1-damage hit from the attacker landed on the target. */
    private static boolean hit(ServerPlayer target, ServerPlayer attacker) {
        // Clearing invulnerableTime and refilling health before each hit stops back-to-back hits
        // from being absorbed or killing the target, so the result of hurt reflects only the
        // dodge.
        target.invulnerableTime = 0;
        target.setHealth(target.getMaxHealth());
        return target.hurt(target.damageSources().source(DamageTypes.PLAYER_ATTACK, attacker), 1.0F);
    }

    /**
     * Lays a 7 by 15 stone floor at y 63, covering x-3 to x+3 and z -2 to 12. It places the new
     * player on that floor at y 64, facing yaw 0 and pitch 0, and sets both the maximum and the
     * current magicule to energy. Players built with the same x share one spot.
     */
    private static ServerPlayer caster(int x, double energy) {
        ServerPlayer player = TestHost.join();
        for (int dx = -3; dx <= 3; dx++) {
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
}
