/*
 * Checks that the Adventurer cannot steal skills from synthetic bodies: clones, villagers carrying
 * the witchbeast persistent flag, and any entity whose type is in the SYNTHETIC_BODIES tag. An
 * untagged real villager can still be robbed. The steal helper places each body in front of the
 * thief, gives it Magic Sense, presses steal and reports whether the thief gained the skill.
 */
package com.misaria.shared.inventory;

import com.misaria.TestHost;
import com.misaria.feature.konosuba.skill.AdventurerSkill;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SyntheticBodySafetyTest {
    @Test
    void skillsCannotBeTakenFromClonesWitchbeastsOrTaggedBodies() {
        ServerPlayer thief = TestHost.join();
        thief.moveTo(19100.5, 100, 19100.5, 0, 0);
        SkillStorage skills = SkillAPI.getSkillsFrom(thief);
        skills.learnSkill(MisariaSkills.ADVENTURER.get());

        LivingEntity witchbeast = EntityType.VILLAGER.create(thief.level());
        // The flag alone marks an otherwise ordinary villager as a witchbeast.
        witchbeast.getPersistentData().putBoolean("misaria_daphne_witchbeast", true);
        for (LivingEntity body : List.of(HumanEntityTypes.CLONE.get().create(thief.level()), witchbeast)) assertFalse(steal(thief, skills, body));
        // Binds the villager type into the tag at runtime; the finally block unbinds it so the
        // last check and other tests see plain villagers again.
        BuiltInRegistries.ENTITY_TYPE.bindTag(SyntheticBodySafety.SYNTHETIC_BODIES, List.of(BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.VILLAGER)));
        try {
            assertFalse(steal(thief, skills, EntityType.VILLAGER.create(thief.level())), "a body of a tagged type");
        } finally {
            BuiltInRegistries.ENTITY_TYPE.bindTag(SyntheticBodySafety.SYNTHETIC_BODIES, List.of());
        }
        // The thief still lacks Magic Sense here because every earlier attempt failed, so gaining
        // it now shows the real villager can be robbed.
        assertTrue(steal(thief, skills, EntityType.VILLAGER.create(thief.level())), "a real villager");
    }

    /** The body learns Magic Sense and stands in front of the thief, who tries to steal a skill from it. */
    private static boolean steal(ServerPlayer thief, SkillStorage skills, LivingEntity body) {
        body.moveTo(thief.getX(), thief.getY(), thief.getZ() + 3, 0, 0);
        thief.level().addFreshEntity(body);
        SkillAPI.getSkillsFrom(body).learnSkill(ExtraSkills.MAGIC_SENSE.get());
        skills.handleSkillPress(skills.getSkill(MisariaSkills.ADVENTURER.get()).orElseThrow(), 0, AdventurerSkill.STEAL_SKILL);
        boolean stolen = skills.getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent();
        // Discarding the body after each attempt keeps earlier bodies from being picked as steal
        // targets later.
        body.discard();
        return stolen;
    }
}
