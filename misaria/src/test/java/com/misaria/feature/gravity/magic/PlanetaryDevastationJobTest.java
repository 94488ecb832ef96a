/*
 * Tests the life of a Planetary Devastation field. A 240-tick cast forms a gravity sphere that
 * captures nearby terrain, skipping ores while the toggled filter is on, and charges for each
 * block. The captured positions are kept under RECOVERY in the player's persistent data. Later
 * one-tick presses arm the sphere and then slam it, which carves a crater, or unfold it while
 * sneaking. Further tests cover putting blocks back after the owner leaves the dimension and
 * returns, steering an armed mastered field, and a server stop. BeforeEach shrinks the field and
 * AfterEach restores the defaults, since the config is global.
 */
package com.misaria.feature.gravity.magic;

import com.misaria.TestHost;
import com.misaria.feature.gravity.entity.GravitySphereEntity;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.gravity.magic.GravityMagicsJobTest.*;
import static org.junit.jupiter.api.Assertions.*;

class PlanetaryDevastationJobTest {
    /**
     * Persistent-data key whose compound holds a "positions" long array with one entry per
     * captured block.
     */
    private static final String RECOVERY = "MisariaPlanetaryDevastationRecovery";
    /**
     * Config values are shared with every other test, which is why each change here is undone
     * after the test.
     */
    private static final MisariaMagicRaceConfig.Gravity GRAVITY = MisariaMagicRaceConfig.VALUES.gravity;

    @BeforeEach
    void smallField() {
        // Called for its side effect only, before the config is touched.
        TestHost.server();
        // Radius 4 and vertical radius 3 around the aim at (x, 63, 6) cover z 2..10, the same span
        // terrain fills.
        GRAVITY.almightyPullRadius.set(4);
        GRAVITY.almightyPullVerticalRadius.set(3);
        GRAVITY.almightyPullDurationTicks.set(40);
    }

    @AfterEach
    void defaultField() {
        GRAVITY.almightyPullRadius.set(GRAVITY.almightyPullRadius.getDefault());
        GRAVITY.almightyPullVerticalRadius.set(GRAVITY.almightyPullVerticalRadius.getDefault());
        GRAVITY.almightyPullDurationTicks.set(GRAVITY.almightyPullDurationTicks.getDefault());
    }

    @Test
    void theSphereCapturesTerrainButOresThenIsArmedAndSlammed() {
        ServerPlayer caster = caster(10000, 10_000_000);
        ServerLevel level = caster.serverLevel();
        terrain(level, 10000);
        BlockPos ore = new BlockPos(10000, 63, 7);
        // The iron ore sits inside the dirt, within the field's reach.
        level.setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 3);
        ManasSkillInstance planet = learnPlanetaryDevastation(caster);
        // A fresh instance starts toggled, and the toggled state is the ore filter being on.
        assertTrue(planet.isToggled(), "the ore filter is on when first learned");
        Villager bystander = villager(caster, 8);

        cast(caster, planet, 240);
        // The cast charges 50,000 magicules up front.
        assertEquals(10_000_000 - 50_000, magicule(caster), 1e-6);
        GravitySphereEntity sphere = sphere(level, 10000);
        // The record exists right after the cast, before any capture ticks.
        assertTrue(caster.getPersistentData().contains(RECOVERY), "checkpointed from the first tick");
        TestHost.server().tick(45);
        int captured = sphere.getCapturedMass();
        assertTrue(captured > 20, "captured " + captured);
        assertTrue(level.getBlockState(new BlockPos(10000, 63, 6)).isAir(), "the ground under the aim is lifted");
        assertTrue(level.getBlockState(ore).is(Blocks.IRON_ORE), "ores are skipped");
        // The record holds exactly one position per captured block.
        assertEquals(captured, caster.getPersistentData().getCompound(RECOVERY).getLongArray("positions").length);
        // Each block costs 12, so with 30 captured the magicule would be 10,000,000 − 50,000 −
        // 360.
        assertEquals(10_000_000 - 50_000 - 12.0D * captured, magicule(caster), 1e-6, "12 magicules a block");
        // The villager started at y 64, so being above 64.5 shows it was lifted.
        assertTrue(bystander.getY() > 64.5D, "drawn up toward the core: " + bystander.position());

        // The first one-tick cast arms the sphere; the villager is placed at 10.5 before the
        // second press slams it.
        cast(caster, planet, 1);
        Villager underneath = villager(caster, 10.5);
        cast(caster, planet, 1);
        TestHost.server().tick(40);
        assertTrue(sphere.isRemoved());
        assertTrue(underneath.getHealth() < 1000.0F, "slam damage around the drop point");
        TestHost.server().tick(2);
        // z 11 lies outside the dirt (z 2..10) and holds the caster's stone, so air there means a
        // crater, not a capture.
        assertTrue(level.getBlockState(new BlockPos(10000, 63, 11)).isAir(), "a crater is carved");
        // The full slam sets a 90-tick cooldown.
        assertEquals(90, planet.getCoolDown(0));
        // A slam uses up the captured blocks, so there is nothing left to restore.
        assertFalse(caster.getPersistentData().contains(RECOVERY), "captured blocks are spent");
    }

    @Test
    void anInterruptedFieldPutsItsBlocksBackWhenTheOwnerReturnsAndASneakReleaseUnfoldsIt() {
        ServerPlayer caster = caster(10400, 10_000_000);
        ServerLevel level = caster.serverLevel();
        terrain(level, 10400);
        BlockPos ore = new BlockPos(10400, 63, 7);
        level.setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 3);
        ManasSkillInstance planet = learnPlanetaryDevastation(caster);
        // Toggling turns the ore filter off, as the tag now reads false.
        assertTrue(SkillAPI.getSkillsFrom(caster).handleSkillToggle(planet));
        assertFalse(planet.getOrCreateTag().getBoolean("misaria_planetary_ore_filter"));

        cast(caster, planet, 240);
        GravitySphereEntity sphere = sphere(level, 10400);
        TestHost.server().tick(45);
        assertTrue(level.getBlockState(ore).isAir(), "with the filter off, ores are captured too");
        ServerLevel voidLevel = caster.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("misaria", "void")));
        // Moving the owner to another dimension ends the field at once.
        caster.teleportTo(voidLevel, 0.5, 100, 0.5, 0, 0);
        assertTrue(sphere.isRemoved(), "leaving the dimension ends the field");
        // The blocks are not put back while the owner is away, and the record stays.
        assertTrue(level.getBlockState(ore).isAir(), "the owner must be back to restore");
        assertTrue(caster.getPersistentData().contains(RECOVERY));
        // Returning to the field's level with the 15.1° aim makes the record restore every block
        // and then delete itself.
        caster.teleportTo(level, 10400.5, 64, 0.5, 0, 15.1F);
        assertTrue(level.getBlockState(ore).is(Blocks.IRON_ORE), "the checkpoint puts the blocks back");
        assertTrue(level.getBlockState(new BlockPos(10400, 63, 6)).is(Blocks.DIRT));
        assertFalse(caster.getPersistentData().contains(RECOVERY));

        cast(caster, planet, 240);
        TestHost.server().tick(10);
        cast(caster, planet, 1);
        GravitySphereEntity armed = sphere(level, 10400);
        Villager flyer = villager(caster, 0);
        // Without gravity the villager stays at the sphere's height, 3 blocks along +x.
        flyer.setNoGravity(true);
        flyer.setPos(armed.getX() + 3, armed.getY(), armed.getZ());
        // A sneaking press unfolds the armed sphere instead of slamming it.
        caster.setShiftKeyDown(true);
        cast(caster, planet, 1);
        TestHost.server().tick(40);
        assertTrue(armed.isRemoved(), "unfolded");
        // Thrown outward along +x, away from the core, and hurt.
        assertTrue(flyer.getHealth() < 1000.0F && flyer.getDeltaMovement().x > 1.0D, "thrown outward and hurt: " + flyer.getDeltaMovement());
        // The stone at z 11 remains, so unfolding carves no crater; the cooldown is still 90.
        assertTrue(level.getBlockState(new BlockPos(10400, 63, 11)).is(Blocks.STONE), "no crater is carved");
        assertEquals(90, planet.getCoolDown(0));
    }

    @Test
    void aMasteredArmedFieldIsSteeredWhileHeld() {
        // Mastered casts read their own radius settings, so these are shrunk as well and reset in
        // finally.
        GRAVITY.almightyPullRadiusMastered.set(4);
        GRAVITY.almightyPullVerticalRadiusMastered.set(3);
        try {
            ServerPlayer caster = caster(10800, 10_000_000);
            terrain(caster.serverLevel(), 10800);
            ManasSkillInstance planet = learnPlanetaryDevastation(caster);
            planet.setMastery(planet.getMaxMastery());
            // 160 ticks is enough for the mastered cast here.
            cast(caster, planet, 160);
            TestHost.server().tick(10);
            cast(caster, planet, 1);
            GravitySphereEntity sphere = sphere(caster.serverLevel(), 10800);
            double start = sphere.getX();
            // Yaw −90 faces +x, so the held sphere should drift that way.
            caster.setYRot(-90);
            SkillAPI.getSkillsFrom(caster).handleSkillPress(planet, 0, 0);
            TestHost.server().tick(20);
            // Over 20 held ticks the sphere moves more than 3 blocks toward +x.
            assertTrue(sphere.getX() > start + 3.0D, "steered toward the aim (+x): " + start + " -> " + sphere.getX());
            caster.setShiftKeyDown(true);
            SkillAPI.getSkillsFrom(caster).handleSkillRelease(planet, 0, 0, false);
            TestHost.server().tick(40);
            // The mastered cooldown is 70 instead of 90.
            assertEquals(70, planet.getCoolDown(0), "the mastered cooldown");
        } finally {
            GRAVITY.almightyPullRadiusMastered.set(GRAVITY.almightyPullRadiusMastered.getDefault());
            GRAVITY.almightyPullVerticalRadiusMastered.set(GRAVITY.almightyPullVerticalRadiusMastered.getDefault());
        }
    }

    @Test
    void aServerStopPutsBackWhatAFormingFieldTook() {
        ServerPlayer caster = caster(12400, 10_000_000);
        ServerLevel level = caster.serverLevel();
        terrain(level, 12400);
        ManasSkillInstance planet = learnPlanetaryDevastation(caster);
        cast(caster, planet, 240);
        TestHost.server().tick(45);
        assertTrue(level.getBlockState(new BlockPos(12400, 63, 6)).isAir());
        // Posting the stopping event restores the captured ground, removes the sphere and deletes
        // the record.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(caster.server));
        assertTrue(level.getBlockState(new BlockPos(12400, 63, 6)).is(Blocks.DIRT));
        assertNull(sphere(level, 12400));
        assertFalse(caster.getPersistentData().contains(RECOVERY));
    }

    private static ManasSkillInstance learnPlanetaryDevastation(ServerPlayer caster) {
        // The 15.1° look is set before learning, so every cast aims about 6 blocks ahead.
        caster.setXRot(15.1F);
        // Learning fails before Gravity Boulder is mastered, and succeeds once it is.
        assertFalse(SkillAPI.getSkillsFrom(caster).learnSkill(MisariaMagics.PLANETARY_DEVASTATION.get().createDefaultInstance(), null),
                "needs a mastered Gravity Boulder");
        ManasSkillInstance boulder = learn(caster, MisariaMagics.GRAVITY_BOULDER.get());
        boulder.setMastery(boulder.getMaxMastery());
        return learn(caster, MisariaMagics.PLANETARY_DEVASTATION.get());
    }

    /** Two layers of dirt around the aimed ground point (x, 64, 6). */
    private static void terrain(ServerLevel level, int x) {
        for (int dx = -4; dx <= 4; dx++) {
            for (int z = 2; z <= 10; z++) {
                for (int y = 62; y <= 63; y++) level.setBlock(new BlockPos(x + dx, y, z), Blocks.DIRT.defaultBlockState(), 3);
            }
        }
    }

    /**
     * The box is 200 tall so a sphere that has risen is still found; returns the first sphere or
     * null when there is none.
     */
    private static GravitySphereEntity sphere(ServerLevel level, int x) {
        List<GravitySphereEntity> spheres = level.getEntitiesOfClass(GravitySphereEntity.class, new AABB(x - 20, 0, -20, x + 20, 200, 30));
        return spheres.isEmpty() ? null : spheres.get(0);
    }
}
