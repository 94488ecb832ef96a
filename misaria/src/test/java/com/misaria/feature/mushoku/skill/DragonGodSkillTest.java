/*
 * Runs the dragon-god skill through analysis, its toggled aura, damage adaptation, the adaptation
 * menu, kill rewards and rebirth. It uses one player and a target five blocks ahead along +Z. The
 * villager placed for the fear check is the one later killed for the EP reward.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.feature.mushoku.adaptation.menu.AdaptationRegistryMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class DragonGodSkillTest {
    @Test
    void dragonGodAnalysesFrightensAdaptsListsItsAdaptationsAndIsReborn() {
        ServerPlayer user = energise(TestHost.join(), 100_000), target = TestHost.join();
        user.moveTo(13300.5, 100, 13300.5, 0, 0);
        target.moveTo(13300.5, 100, 13305.5, 0, 0);
        user.setNoGravity(true);
        target.setNoGravity(true);
        skills(target).learnSkill(ExtraSkills.MULTILAYER_BARRIER.get());
        ManasSkillInstance god = learn(user, "dragon_god_orsted");
        // Analysis may not copy on a given press, so it is retried up to 30 times until the
        // barrier skill appears. The mode 2 cooldown is cleared before each try.
        for (int tries = 0; tries < 30 && skills(user).getSkill(ExtraSkills.MULTILAYER_BARRIER.get()).isEmpty(); tries++) {
            god.setCoolDown(0, 2);
            skills(user).handleSkillPress(god, 0, 2);
        }
        assertTrue(skills(user).getSkill(ExtraSkills.MULTILAYER_BARRIER.get()).isPresent(), "sovereign analysis copies");

        Villager villager = EntityType.VILLAGER.create(user.level());
        villager.moveTo(13303.5, 100, 13300.5, 0, 0);
        villager.setNoGravity(true);
        user.level().addFreshEntity(villager);
        double learning = user.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN);
        assertTrue(skills(user).handleSkillToggle(god));
        TestHost.server().tick(1);
        assertTrue(villager.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)), "fear aura");
        assertEquals(learning + 10, user.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN), 1e-9, "immortal dragon lord");

        // Repeated 4-damage hits should hurt less each time; the first hit, the second and one
        // after twenty more are compared.
        float first = lose(user, 4), second = lose(user, 4);
        for (int i = 0; i < 20; i++) lose(user, 4);
        float later = lose(user, 4);
        assertTrue(first > second && second > later, first + " > " + second + " > " + later);

        skills(user).handleSkillPress(god, 0, 3);
        AdaptationRegistryMenu menu = assertInstanceOf(AdaptationRegistryMenu.class, user.containerMenu);
        // One entry is expected after the run of generic hits above.
        assertEquals(1, menu.totalEntries());

        double ep = EnergyHelper.getMaxEP(user);
        energise(villager, 10_000).hurt(user.damageSources().playerAttack(user), 1_000_000);
        assertTrue(villager.isDeadOrDying());
        // The villager's death adds 4,000 to maximum EP in total, 2,000 into each of two pools.
        assertEquals(ep + 2 * 2_000, EnergyHelper.getMaxEP(user), 1e-6, "bonus: a tenth of the victim's EP again to each pool");

        user.hurt(user.damageSources().generic(), 10_000);
        assertTrue(user.isAlive(), "reborn");
        // Nine charges are expected to remain after this one lethal hit.
        assertEquals(9, god.getOrCreateTag().getInt("dragon_god_rebirth_charges"));
    }

    /**
     * Restores full health and clears invulnerability frames before each hit. That way every call
     * measures one fresh 4-point hit rather than one swallowed by the vanilla damage cooldown.
     */
    private static float lose(ServerPlayer player, float damage) {
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().generic(), damage);
        return player.getMaxHealth() - player.getHealth();
    }
}
