/*
 * Drives the game through real kills, block breaks, damage, respawns, dimension changes, naming
 * events and server ticks, then checks what the mod's progress events recorded or changed. Each
 * test places its players at its own x coordinate, from 17000 upward, so spawned mobs and dropped
 * items from different tests do not mix. The helpers spawn a mob two blocks along z from a player,
 * kill it with a million points of player attack damage and count the drops it leaves nearby.
 */
package com.misaria.platform.event;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.konosuba.skill.AdventurerSkill;
import com.misaria.feature.mushoku.adaptation.data.AdaptationData;
import com.misaria.feature.mushoku.skill.FightingGodFragments;
import com.misaria.feature.voidstorage.world.VoidDimension;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MisariaProgressEventsTest {
    /**
     * Persistent-data flag for a body revived without rewards; the tests set it by hand on victims
     * that must grant nothing.
     */
    private static final String NO_REWARDS = "misaria_priest_revived_no_rewards";

    @Test
    void killsCreditTheCountersExceptForProtectedSyntheticAndRevivedVictims() {
        ServerPlayer player = at(TestHost.join(), 17000);
        SkillAPI.getSkillsFrom(player).learnSkill(MisariaSkills.DRAGON_KING.get());
        kill(player, spawn(player, EntityType.VILLAGER));
        kill(player, spawn(player, EntityType.WITHER));
        Villager owned = spawn(player, EntityType.VILLAGER);
        // Making the player the villager's permanent owner marks it as the player's own, so
        // killing it should earn no credit.
        TensuraStorages.getExistenceFrom(owned).setPermanentOwner(player.getUUID());
        kill(player, owned);
        Villager revived = spawn(player, EntityType.VILLAGER);
        revived.getPersistentData().putBoolean(NO_REWARDS, true);
        kill(player, revived);
        kill(player, spawn(player, HumanEntityTypes.CLONE.get()));
        // Only two of the five kills count, the plain villager and the Wither, and only the Wither
        // advances dragon_bosses.
        assertEquals(2, MisariaPlayerData.dragonKingKills(player));
        assertEquals(1, MisariaPlayerData.progress(player, "dragon_bosses"));
    }

    @Test
    void revivedSoulsAndClonesLeaveNoDropsOrExperience() {
        ServerPlayer player = at(TestHost.join(), 17100);
        // The plain Wither is the control: it is expected to leave one item entity and some
        // experience.
        LivingEntity plain = spawn(player, EntityType.WITHER), revived = spawn(player, EntityType.WITHER);
        revived.getPersistentData().putBoolean(NO_REWARDS, true);
        CloneEntity clone = spawn(player, HumanEntityTypes.CLONE.get());
        clone.inventory.setItem(0, new ItemStack(Items.SNOWBALL));
        // Every body holds a snowball, so any drop suppression that missed held equipment would
        // show up in the counts.
        for (LivingEntity body : List.of(plain, revived, clone)) body.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.SNOWBALL));

        assertEquals(List.of(1, 1), dropsOf(player, plain));
        assertEquals(List.of(0, 0), dropsOf(player, revived));
        assertEquals(List.of(0, 0), dropsOf(player, clone));
        assertTrue(clone.inventory.getItem(0).isEmpty(), "the clone's inventory is wiped");
    }

    @Test
    void aFortuneGodBreakingGravelAlwaysGetsFlint() {
        ServerPlayer player = at(TestHost.join(), 17200);
        SkillAPI.getSkillsFrom(player).learnSkill(MisariaSkills.FORTUNE_GOD.get());
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        for (int i = 0; i < 6; i++) {
            // Each gravel block sits one block down and two along z from the player, stepping one
            // block along x, so all six drops land inside the 8-block search box.
            BlockPos pos = BlockPos.containing(player.position()).offset(i, -1, 2);
            player.level().setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
            // In plain play gravel yields flint only some of the time, so six flint drops out of
            // six show that the skill forces it.
            assertTrue(player.gameMode.destroyBlock(pos));
        }
        List<ItemEntity> drops = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(8));
        assertEquals(6, drops.size());
        assertTrue(drops.stream().allMatch(drop -> drop.getItem().is(Items.FLINT)));
    }

    @Test
    void antiRegenerationRefusesRegenerationAndBlocksHealing() {
        ServerPlayer player = at(TestHost.join(), 17300);
        Villager villager = spawn(player, EntityType.VILLAGER);
        // Health starts below maximum so that a heal that got through would be visible.
        villager.setHealth(10.0F);
        villager.addEffect(new MobEffectInstance(MisariaMobEffects.ANTI_REGENERATION, 200));
        assertFalse(villager.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200)));
        villager.heal(5.0F);
        assertEquals(10.0F, villager.getHealth());
        // Poison is still accepted, which shows the block targets regeneration and not every
        // effect.
        assertTrue(villager.addEffect(new MobEffectInstance(MobEffects.POISON, 200)));
    }

    @Test
    void theDamagePipelineSparesAlliesRecordsCombatAndAdaptation() {
        ServerPlayer owner = at(TestHost.join(), 17400), friend = at(TestHost.join(), 17400);
        MisariaPlayerData.addAlly(owner, friend);
        // With all-damage protection on, the owner's attack on an ally is refused and health stays
        // the same; with it off, the same hit lands.
        MisariaPlayerData.setProtectsAllDamage(owner, true);
        float health = friend.getHealth();
        assertFalse(friend.hurt(owner.damageSources().playerAttack(owner), 3.0F));
        assertEquals(health, friend.getHealth());
        MisariaPlayerData.setProtectsAllDamage(owner, false);
        assertTrue(friend.hurt(owner.damageSources().playerAttack(owner), 3.0F));
        // A landed hit stamps the current game time as last_combat_tick on both the victim and the
        // attacker.
        assertEquals(owner.level().getGameTime(), KonosubaData.root(friend).getLong("last_combat_tick"));
        assertEquals(owner.level().getGameTime(), KonosubaData.root(owner).getLong("last_combat_tick"));

        SkillAPI.getSkillsFrom(friend).learnSkill(MisariaSkills.DRAGON_GOD.get());
        // Clears the invulnerability window left by the previous hit, so this generic damage
        // applies and counts once toward adaptation, which the learned Dragon God enables.
        friend.invulnerableTime = 0;
        friend.hurt(friend.damageSources().generic(), 1.0F);
        assertEquals(1, AdaptationData.hits(friend, friend.damageSources().generic().getMsgId()));
    }

    @Test
    void respawnResetsRebirthAndTheCloneKeepsTheProgress() {
        ServerPlayer player = at(TestHost.join(), 17500);
        SkillAPI.getSkillsFrom(player).learnSkill(MisariaSkills.DRAGON_KING.get());
        SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.DRAGON_KING.get()).orElseThrow()
                .getOrCreateTag().putLong("dragon_king_rebirth_ready_at", 99_999L);
        MisariaPlayerData.setProgress(player, "dragon_bosses", 4);
        // Damage far above any health kills the player, so respawn goes through the death path.
        player.hurt(player.damageSources().generic(), 1.0E9F);
        // respawn returns a new ServerPlayer, and the assertions read from it, not from the dead
        // one.
        ServerPlayer reborn = TestHost.server().getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        assertEquals(4, MisariaPlayerData.progress(reborn, "dragon_bosses"));
        assertEquals(0L, SkillAPI.getSkillsFrom(reborn).getSkill(MisariaSkills.DRAGON_KING.get()).orElseThrow()
                .getOrCreateTag().getLong("dragon_king_rebirth_ready_at"));
    }

    @Test
    void changingDimensionAndLoggingOutEndTheLurk() {
        ServerPlayer traveller = at(TestHost.join(), 17600), leaver = at(TestHost.join(), 17600);
        for (ServerPlayer player : List.of(traveller, leaver)) {
            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            skills.learnSkill(MisariaSkills.ADVENTURER.get());
            // The Lurk press is expected to make each player invisible, and that is the state both
            // exits must end.
            skills.handleSkillPress(skills.getSkill(MisariaSkills.ADVENTURER.get()).orElseThrow(), 0, AdventurerSkill.LURK);
            assertTrue(player.hasEffect(MobEffects.INVISIBILITY));
        }
        ServerLevel voidLevel = TestHost.server().getLevel(VoidDimension.LEVEL_KEY);
        // Teleporting into the void level counts as a dimension change; leaving the server covers
        // the logout path.
        traveller.teleportTo(voidLevel, 0.5, 100, 0.5, 0, 0);
        assertFalse(traveller.hasEffect(MobEffects.INVISIBILITY));
        TestHost.server().leave(leaver);
        assertFalse(leaver.hasEffect(MobEffects.INVISIBILITY));
    }

    @Test
    void aStaleFightingGodFragmentMayNotJoinTheLevel() {
        ServerPlayer owner = at(TestHost.join(), 17700);
        CloneEntity fragment = HumanEntityTypes.CLONE.get().create(owner.level());
        fragment.moveTo(owner.getX(), owner.getY(), owner.getZ() + 2, 0, 0);
        // The clone carries the fragment flag and an owner UUID but is built by hand, not by the
        // skill, so the test treats it as stale and expects its join to be refused.
        fragment.getPersistentData().putBoolean(FightingGodFragments.FRAGMENT, true);
        fragment.getPersistentData().putUUID(FightingGodFragments.OWNER_UUID, owner.getUUID());
        owner.level().addFreshEntity(fragment);
        assertFalse(owner.level().getEntitiesOfClass(CloneEntity.class, new AABB(owner.blockPosition()).inflate(8)).contains(fragment));
    }

    @Test
    void namingCountsEachTargetOnceAndIsFreeUnderManipulator() {
        ServerPlayer player = at(TestHost.join(), 17800);
        Villager villager = spawn(player, EntityType.VILLAGER);
        // Changeable holders let event listeners rewrite the naming cost, and the test reads them
        // back after each call.
        Changeable<Double> magicules = Changeable.of(500.0), ep = Changeable.of(100.0);
        name(villager, player, magicules, ep);
        // The second naming of the same villager must not add a tame, and without Manipulator the
        // magicules stay at 500.
        name(villager, player, magicules, ep);
        assertEquals(1, MisariaPlayerData.manipulationTames(player));
        assertEquals(500.0, magicules.get());

        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        skills.learnSkill(MisariaSkills.MANIPULATOR.get());
        // Toggling Manipulator on makes the next naming free: both cost holders drop to 0, and the
        // new target raises the tame count to 2.
        skills.handleSkillToggle(skills.getSkill(MisariaSkills.MANIPULATOR.get()).orElseThrow());
        name(spawn(player, EntityType.VILLAGER), player, magicules, ep);
        assertEquals(List.of(0.0, 0.0), List.of(magicules.get(), ep.get()));
        assertEquals(2, MisariaPlayerData.manipulationTames(player));
    }

    @Test
    void thePlayerTickNotifiesOnceWhenAnEvolutionIsReady() {
        ServerPlayer player = at(TestHost.join(), 17900);
        SkillAPI.getSkillsFrom(player).learnSkill(MisariaSkills.DRAGON_KING.get());
        // Max mastery, a large magicule pool and high kill and boss counts are set together so the
        // Dragon King evolution check passes.
        SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.DRAGON_KING.get()).orElseThrow().setMastery(100);
        EnergyHelper.setMaxMagicule(player, 1_500_000);
        MisariaPlayerData.setDragonKingKills(player, 2500);
        MisariaPlayerData.setProgress(player, "dragon_bosses", 10);
        // 201 ticks give the periodic player check time to run; exactly one matching message means
        // the notice is sent once, not on every pass.
        TestHost.server().tick(201);
        assertEquals(1, player.getReceivedMessages().stream().filter(message -> message.getString().equals("Dragon King can evolve. [Begin evolution]")).count());
    }

    /**
     * Places the player at the block centre (x+0.5, 100, x+0.5), so each test works in its own
     * area.
     */
    private static ServerPlayer at(ServerPlayer player, int x) {
        player.moveTo(x + 0.5, 100, x + 0.5, 0, 0);
        return player;
    }

    /**
     * Creates a mob of the given type two blocks along z from the player, adds it to the player's
     * level and returns it with its own type.
     */
    private static <T extends LivingEntity> T spawn(ServerPlayer near, EntityType<T> type) {
        T entity = type.create(near.level());
        entity.moveTo(near.getX(), near.getY(), near.getZ() + 2, 0, 0);
        near.level().addFreshEntity(entity);
        return entity;
    }

    /**
     * A million damage from a player attack kills any mob used here and credits the kill to the
     * player, which the kill events need.
     */
    private static void kill(ServerPlayer killer, LivingEntity victim) {
        victim.hurt(killer.damageSources().playerAttack(killer), 1.0E6F);
        assertTrue(victim.isDeadOrDying());
    }

    /** Kills the body and returns the item stacks and experience orbs it left. */
    private static List<Integer> dropsOf(ServerPlayer killer, LivingEntity body) {
        // The search box is taken before the kill, around where the body stood, and inflated by 4
        // so drops scattered nearby are caught.
        AABB around = body.getBoundingBox().inflate(4);
        kill(killer, body);
        List<Entity> after = body.level().getEntitiesOfClass(Entity.class, around, entity -> entity instanceof ItemEntity || entity instanceof ExperienceOrb);
        int items = (int) after.stream().filter(ItemEntity.class::isInstance).count();
        // Orbs count as 0 or 1 because experience may split into several orbs; only whether any
        // dropped matters.
        int orbs = after.stream().anyMatch(ExperienceOrb.class::isInstance) ? 1 : 0;
        // Discarding the counted entities keeps them out of the next body's count in the same
        // test.
        after.forEach(Entity::discard);
        return List.of(items, orbs);
    }

    /**
     * Fires the naming event directly as a subordinate naming called Bob, without the menu packet,
     * and passes the caller's cost holders through.
     */
    private static void name(LivingEntity target, ServerPlayer player, Changeable<Double> magicules, Changeable<Double> ep) {
        TensuraEntityEvents.NAMING_EVENT.invoker().naming(target, player, magicules, ep,
                Changeable.of(RequestNamingMenuPacket.NamingType.SUBORDINATE), Changeable.of("Bob"));
    }
}
