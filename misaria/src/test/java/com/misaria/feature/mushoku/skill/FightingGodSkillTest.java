/*
 * Walks the fighting-god skill through mode 0's golden armor and survival of a lethal hit by
 * splitting off a fragment. It then uses mode 3 to recall that fragment and mode 4 to leap and
 * slam. Body mass in the skill tag is the shared count: the split leaves 4 with the user and 4 in
 * the fragment, and the merge restores 8.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.feature.mushoku.item.BoundFightingArmorItem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class FightingGodSkillTest {
    @Test
    void fightingGodWearsGoldenArmorSplitsIntoFragmentsMergesThemAndSlams() {
        ServerPlayer user = energise(TestHost.join(), 100_000);
        user.moveTo(14300.5, 100, 14300.5, 0, 0);
        user.setNoGravity(true);
        ManasSkillInstance god = learn(user, "fighting_god_badigadi");

        skills(user).handleSkillPress(god, 0, 0);
        TestHost.server().tick(1);
        assertInstanceOf(BoundFightingArmorItem.class, user.getItemBySlot(EquipmentSlot.CHEST).getItem(), "golden armor worn");
        user.hurt(user.damageSources().magic(), 6);
        assertEquals(user.getMaxHealth(), user.getHealth(), "magic fully blocked");
        // addEffect returning false means the poison was refused.
        assertFalse(user.addEffect(new MobEffectInstance(MobEffects.POISON, 100)));
        // Push is learned only to test it: canActivateSkill for its mode 0 must be false while
        // armored.
        assertFalse(learn(user, "push").canActivateSkill(user, 0), "no magic cast in the golden armor");

        user.hurt(user.damageSources().generic(), 100_000);
        assertTrue(user.isAlive(), "reformed instead of dying");
        assertEquals(4, god.getOrCreateTag().getInt(FightingGodSkill.BODY_MASS));
        CloneEntity fragment = fragments(user).stream().findFirst().orElseThrow();
        assertEquals(4, FightingGodFragments.mass(fragment));
        // Gravity is turned off on the fragment, as on the user, so it does not drop during the
        // 100-tick recall.
        fragment.setNoGravity(true);

        skills(user).handleSkillPress(god, 0, 3);
        TestHost.server().tick(100);
        assertEquals(8, god.getOrCreateTag().getInt(FightingGodSkill.BODY_MASS), "body command merges the fragment back");
        assertTrue(fragment.isRemoved());

        Villager target = EntityType.VILLAGER.create(user.level());
        target.moveTo(14305.5, 100, 14300.5, 0, 0);
        target.setNoGravity(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5000);
        target.setHealth(5000);
        user.level().addFreshEntity(target);
        // The start position is saved so the user can be put back on the ground to land the slam.
        Vec3 ground = user.position();
        user.setOnGround(true);
        skills(user).handleSkillPress(god, 0, 4);
        assertTrue(user.getDeltaMovement().y > 1, "leap");
        user.setOnGround(false);
        TestHost.server().tick(2);
        // Instead of waiting for the leap to fall, the user is teleported to the start, stopped
        // and marked on ground, which ends the jump within two ticks.
        user.teleportTo(ground.x, ground.y, ground.z);
        user.setDeltaMovement(Vec3.ZERO);
        user.setOnGround(true);
        TestHost.server().tick(2);
        // The target, 5 blocks along X with 5,000 health, should lose at least 500.
        assertTrue(target.getHealth() <= 4500, "shockwave slam");
    }

    /**
     * Finds living fragment clones within 10 blocks of the owner's box.
     */
    private static java.util.List<CloneEntity> fragments(ServerPlayer owner) {
        return owner.level().getEntitiesOfClass(CloneEntity.class, owner.getBoundingBox().inflate(10),
                clone -> FightingGodFragments.isFragment(clone) && clone.isAlive());
    }
}
