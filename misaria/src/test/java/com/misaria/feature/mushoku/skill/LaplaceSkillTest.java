/*
 * Takes the Laplace line through its steps on one player, with a target four blocks ahead along
 * +Z. Learning the magic god after its two precursors removes them. Modes 1, 2, 4 and 5 then copy
 * a skill, transform and revert, split off a soul clone, and lay anti-magic on a villager. The
 * toggle refills magicules and turns a lethal hit into reincarnation at spawn.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class LaplaceSkillTest {
    @Test
    void laplaceAbsorbsItsPrecursorsCopiesTransformsSplitsItsSoulRulesMagicAndReincarnates() {
        ServerPlayer user = energise(TestHost.join(), 100_000), target = TestHost.join();
        user.moveTo(14700.5, 100, 14700.5, 0, 0);
        target.moveTo(14700.5, 100, 14704.5, 0, 0);
        user.setNoGravity(true);
        target.setNoGravity(true);
        learn(user, "technique_god_laplace");
        learn(user, "demon_god_laplace");
        ManasSkillInstance laplace = learn(user, "magic_god_laplace");
        assertTrue(skills(user).getSkill(skill("technique_god_laplace")).isEmpty() && skills(user).getSkill(skill("demon_god_laplace")).isEmpty(), "precursors removed");
        assertTrue(skills(user).getSkill(MisariaMagics.PUSH.get()).orElseThrow().isMastered(user), "reunited knowledge");

        skills(target).learnSkill(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        skills(user).handleSkillPress(laplace, 0, 1);
        assertTrue(skills(user).getSkill(ExtraSkills.UNIVERSAL_PERCEPTION.get()).orElseThrow().isMastered(user), "guaranteed copy");

        skills(user).handleSkillPress(laplace, 0, 2);
        // Expected 490,000: 4 times 100,000 is 400,000, plus 100,000 aura, less a 10,000 aura
        // reserve.
        assertEquals(4 * 100_000 + 100_000 - 10_000, EnergyHelper.getMaxMagicule(user), 1e-6, "demon transform: magicule x4, plus aura, less the aura reserve");
        user.hurt(user.damageSources().generic(), 20);
        // A 20-point hit at 5 percent costs 1 health.
        assertEquals(user.getMaxHealth() - 1, user.getHealth(), 1e-4, "takes 5%");
        // Pressing mode 2 again ends the transform before the later steps.
        skills(user).handleSkillPress(laplace, 0, 2);

        skills(user).handleSkillPress(laplace, 0, 4);
        assertEquals(1, souls(user).size(), "dual soul");

        Villager villager = EntityType.VILLAGER.create(user.level());
        villager.moveTo(14705.5, 100, 14700.5, 0, 0);
        villager.setNoGravity(true);
        user.level().addFreshEntity(villager);
        skills(user).handleSkillPress(laplace, 0, 5);
        TestHost.server().tick(20);
        assertTrue(villager.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC)), "magic dominion");

        assertTrue(skills(user).handleSkillToggle(laplace));
        // Draining the pool to 0 makes a full refill on the next tick plain to see.
        TensuraStorages.getExistenceFrom(user).setMagicule(0);
        TestHost.server().tick(1);
        assertEquals(EnergyHelper.getMaxMagicule(user), magicule(user), 1e-6, "refilled while toggled");
        user.hurt(user.damageSources().generic(), 10_000);
        assertTrue(user.isAlive(), "reincarnated");
        // The shared spawn's block Z plus 0.5 is the center of that block.
        assertEquals(user.serverLevel().getSharedSpawnPos().getZ() + 0.5, user.getZ(), 1e-6, "at the spawn point");
        // Two charges are expected to remain after this reincarnation.
        assertEquals(2, laplace.getOrCreateTag().getInt("magic_god_reincarnation_charges"));
    }

    /**
     * Collects clones within 10 blocks whose persistent data carries the GOD_CLONE flag; the
     * dual-soul check expects exactly one.
     */
    private static java.util.List<CloneEntity> souls(ServerPlayer owner) {
        return owner.level().getEntitiesOfClass(CloneEntity.class, owner.getBoundingBox().inflate(10),
                clone -> clone.getPersistentData().getBoolean(LaplaceSkill.GOD_CLONE));
    }
}
