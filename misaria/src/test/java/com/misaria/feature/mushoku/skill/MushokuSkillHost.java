/*
 * Shared static helpers for this package's skill tests. They give entities full energy pools, cast
 * an entity's skills to the storage type that exposes the press and toggle handlers, look up this
 * mod's skills by path and learn them with an assertion, read magicule, add a refining recipe, and
 * spawn floating villagers. Tests usually chain energise, learn and skills on one freshly joined
 * player.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.recipe.RefiningRecipe;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the skill tests of this package share: energy, skill storage, registry look-up, learning, a refining recipe. */
final class MushokuSkillHost {
    /**
     * Sets both maximums and both current pools to the same number, so an entity starts full on
     * magicule and aura; returning the argument lets callers wrap a join or spawn call.
     */
    static <T extends LivingEntity> T energise(T entity, double magicule) {
        entity.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(magicule);
        entity.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(magicule);
        TensuraStorages.getExistenceFrom(entity).setMagicule(magicule);
        TensuraStorages.getExistenceFrom(entity).setAura(magicule);
        return entity;
    }

    /**
     * The cast gives access to the learn, forget, press, toggle and release handlers that the
     * tests call directly.
     */
    static SkillStorage skills(LivingEntity entity) {
        return (SkillStorage) SkillAPI.getSkillsFrom(entity);
    }

    /**
     * Paths resolve in the misaria namespace, so skills from other mods must come from their own
     * registries instead.
     */
    static ManasSkill skill(String path) {
        return SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("misaria", path));
    }

    /**
     * The assertion fails the test with the skill path as its message if learning is refused; on
     * success the stored instance is returned so that its cooldowns and mastery can be read.
     */
    static ManasSkillInstance learn(LivingEntity entity, String path) {
        assertTrue(skills(entity).learnSkill(skill(path)), path);
        return skills(entity).getSkill(skill(path)).orElseThrow();
    }

    static double magicule(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getMagicule();
    }

    /** A refining recipe such as a data pack gives: one flint refines into one snowball. */
    static void refineFlintIntoSnowballs() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("misaria_test", "flint_to_snowball");
        TestHost.server().getRecipeManager().addRecipe(new RecipeHolder<>(id, new RefiningRecipe(
                List.of(new RefiningRecipe.CountedIngredient(Ingredient.of(Items.FLINT), 1)), new ItemStack(Items.SNOWBALL))));
    }

    /**
     * The villager is placed at y 100 with gravity off, the same height and setting the tests give
     * their players, so it stays level with them.
     */
    static Villager villager(ServerPlayer near, double x, double z) {
        Villager villager = EntityType.VILLAGER.create(near.level());
        villager.moveTo(x, 100, z, 0, 0);
        villager.setNoGravity(true);
        near.level().addFreshEntity(villager);
        return villager;
    }

    /** A villager with 5000 health, so it survives the strikes a test measures. */
    static Villager sturdyVillager(ServerPlayer near, double x, double z) {
        Villager villager = villager(near, x, z);
        villager.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5000);
        villager.setHealth(5000);
        return villager;
    }

    private MushokuSkillHost() {}
}
