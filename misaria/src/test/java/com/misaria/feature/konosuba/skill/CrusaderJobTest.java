/*
 * Checks the Crusader and Fortress God Darkness skills on floating players, with mobs spawned to
 * face them. The first test covers the Crusader passives, a forced miss, the decoy, the Punishing
 * Guard window and the defensive stance. The second covers Darkness's self defense barrier, party
 * protection, magic shield and domain. Ticks pass between steps, so effects started early, such as
 * the decoy and the barrier, end inside the same test.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.KonosubaConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Snowball;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CrusaderJobTest {
    @Test
    void crusaderEnduresDecoysAndPunishesAGuardedHit() {
        ServerPlayer crusader = player(12600.5);
        // The base dodge of 50 makes the passive's removal of auto-dodge show as 0.
        crusader.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE).setBaseValue(50);
        SkillStorage skills = SkillAPI.getSkillsFrom(crusader);
        skills.learnSkill(skill("crusader"));
        ManasSkillInstance instance = skills.getSkill(skill("crusader")).orElseThrow();
        TestHost.server().tick(1);
        // The base health of 20 is doubled to 40.
        assertEquals(40.0, crusader.getMaxHealth(), 1e-6, "health doubled");
        // Armor stops at 30, the attribute's cap.
        assertEquals(30.0, crusader.getAttributeValue(Attributes.ARMOR), 1e-6, "armor bonus, up to the game's cap");
        assertEquals(0.0, crusader.getAttributeValue(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE), 1e-6, "no auto-dodge");

        Villager mob = spawn(EntityType.VILLAGER, crusader, 8);
        // The crusader's own plain hits can miss: with a sure miss the mob takes nothing.
        KonosubaConfig.VALUES.crusader.missChance.set(1.0);
        try {
            crusader.attack(mob);
            assertEquals(mob.getMaxHealth(), mob.getHealth(), "missed");
        } finally {
            // Restoring 0.4 lets the later steps hit.
            KonosubaConfig.VALUES.crusader.missChance.set(0.4);
        }
        skills.handleSkillPress(instance, 0, CrusaderSkill.DECOY);
        // The villager spawned 8 ahead now targets the crusader.
        assertSame(crusader, mob.getTarget(), "decoy draws the mob");
        assertEquals(1, KonosubaData.count(crusader, KonosubaData.CRUSADER_DECOY_MOBS));
        assertTrue(instance.onCoolDown(CrusaderSkill.DECOY));

        // Guarded: 10 is cut by 90 % then by the 30 % negation; the attacker is punished.
        WitherBoss attacker = spawn(EntityType.WITHER, crusader, 3);
        float health = crusader.getHealth(), attackerHealth = attacker.getHealth();
        skills.handleSkillPress(instance, 0, CrusaderSkill.PUNISHING_GUARD);
        crusader.hurt(crusader.damageSources().mobAttack(attacker), 10F);
        assertEquals(health - 0.7F, crusader.getHealth(), 1e-4);
        // The wither loses 150 from the counter.
        assertEquals(attackerHealth - 150F, attacker.getHealth(), 1e-3, "counter damage");
        assertTrue(attacker.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && attacker.hasEffect(MobEffects.WEAKNESS));
        // The guard is spent; the defensive stance adds 20 % negation and slows.
        assertTrue(skills.handleSkillToggle(instance));
        assertTrue(crusader.getAttributeValue(Attributes.MOVEMENT_SPEED) < crusader.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));
        // Clearing invulnerableTime lets the next hit land instead of being ignored by the game's
        // hurt cooldown.
        crusader.invulnerableTime = 0;
        health = crusader.getHealth();
        crusader.hurt(crusader.damageSources().mobAttack(attacker), 10F);
        // Only negation applies now: 30 % plus 20 % takes 10 down to 5.
        assertEquals(health - 5F, crusader.getHealth(), 1e-4);
        // Both hits are recorded at their raw 10 each, for 20, not as the 0.7 and 5 actually
        // taken.
        assertEquals(20.0, KonosubaData.amount(crusader, KonosubaData.CRUSADER_DAMAGE), 1e-6);

        // A guard whose 80-tick window has passed counters nothing.
        instance.setCoolDown(0, CrusaderSkill.PUNISHING_GUARD);
        skills.handleSkillPress(instance, 0, CrusaderSkill.PUNISHING_GUARD);
        // 81 ticks is one past the guard's window.
        TestHost.server().tick(81);
        attackerHealth = attacker.getHealth();
        crusader.invulnerableTime = 0;
        crusader.hurt(crusader.damageSources().mobAttack(attacker), 10F);
        assertEquals(attackerHealth, attacker.getHealth(), "window closed");

        // The 302 further ticks run past the decoy's 15 seconds.
        TestHost.server().tick(15 * 20 + 2);
        assertNull(mob.getTarget(), "the decoy ends and the mob lets go");
        attacker.discard();
        mob.discard();
    }

    @Test
    void fortressGoddessDefendsHerselfHerPartyAndHerDomain() {
        ServerPlayer darkness = player(12700.5), ally = player(12704.5);
        // The ally stands 4 blocks along x, and op lets darkness run the ally command.
        TestHost.run(TestHost.op(darkness), "misaria ally add " + ally.getGameProfile().getName());
        SkillStorage skills = SkillAPI.getSkillsFrom(darkness);
        skills.learnSkill(skill("fortress_god_darkness"));
        ManasSkillInstance fortress = skills.getSkill(skill("fortress_god_darkness")).orElseThrow();
        // Learning the skill also grants Pain Nullification and Multilayer Barrier.
        assertTrue(skills.getSkill(ResistanceSkills.PAIN_NULLIFICATION.get()).isPresent());
        assertTrue(skills.getSkill(ExtraSkills.MULTILAYER_BARRIER.get()).isPresent());

        skills.handleSkillPress(fortress, 0, 2);
        // Mode 2 sets the barrier attribute to 1500.
        assertEquals(1500.0, darkness.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER), 1e-6, "self defense barrier");
        skills.handleSkillPress(fortress, 0, 3);
        TestHost.server().tick(1);
        // Mode 3 gives the ally the Protection effect within one tick.
        assertTrue(ally.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PROTECTION)), "party defense");

        // The magic shield absorbs a frontal hit and stops a projectile crossing it.
        skills.handleSkillPress(fortress, 0, 4);
        Villager front = spawn(EntityType.VILLAGER, darkness, 4);
        float health = darkness.getHealth();
        // The villager 4 ahead faces the player, so its hit is frontal and all 50 are absorbed.
        darkness.hurt(darkness.damageSources().mobAttack(front), 50F);
        assertEquals(health, darkness.getHealth(), "absorbed by the shield");
        Snowball snowball = new Snowball(darkness.level(), darkness.getX(), darkness.getEyeY(), darkness.getZ() + 2.4);
        snowball.setNoGravity(true);
        // The snowball starts 2.4 ahead at eye height and moves 1 toward the player each tick, so
        // it crosses the shield.
        snowball.setDeltaMovement(0, 0, -1.0);
        darkness.level().addFreshEntity(snowball);
        TestHost.server().tick(1);
        assertTrue(snowball.isRemoved(), "projectile blocked");
        // A second press of mode 4 dismisses the shield and starts its cooldown.
        skills.handleSkillPress(fortress, 0, 4);
        assertTrue(fortress.onCoolDown(4), "dismissed");

        // The domain drains magicules and turns away hits on allies inside it.
        darkness.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000);
        TensuraEnergyAccess.setMagicule(darkness, 10_000);
        skills.handleSkillPress(fortress, 0, 5);
        TestHost.server().tick(20);
        // 5 % of 10 000 is 500 a second, or 25 a tick, and the tolerance of 30 allows about a
        // tick's drift.
        assertEquals(10_000 - 20 * 25, TensuraEnergyAccess.getMagicule(darkness), 30.0, "5 % of the maximum a second");
        float allyHealth = ally.getHealth();
        ally.hurt(ally.damageSources().mobAttack(front), 8F);
        // The hit on the ally is redirected, so the ally loses nothing and darkness records 8.
        assertEquals(allyHealth, ally.getHealth(), "guardian redirect");
        assertEquals(8.0, KonosubaData.amount(darkness, KonosubaData.CRUSADER_PROTECTED), 1e-6);
        // Ten more seconds end self defense and drop the barrier to 0.
        TestHost.server().tick(10 * 20);
        assertEquals(0.0, darkness.getAttribute(TensuraAttributes.MULTILAYER_BARRIER).getValue(), 1e-6, "self defense ended");
        front.discard();
    }

    /**
     * Joins a player, turns off gravity so it floats at y 100, and places it at x with z 12600.5.
     */
    private static ServerPlayer player(double x) {
        ServerPlayer player = TestHost.join();
        player.setNoGravity(true);
        player.moveTo(x, 100, 12600.5, 0, 0);
        return player;
    }

    /**
     * Spawns a floating entity dz ahead in z with yaw 180, facing back toward the player.
     */
    private static <T extends LivingEntity> T spawn(EntityType<T> type, ServerPlayer near, double dz) {
        T entity = type.create(near.level());
        entity.setNoGravity(true);
        entity.moveTo(near.getX(), near.getY(), near.getZ() + dz, 180, 0);
        near.level().addFreshEntity(entity);
        return entity;
    }

    private static ManasSkill skill(String path) {
        return SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("misaria", path));
    }
}
