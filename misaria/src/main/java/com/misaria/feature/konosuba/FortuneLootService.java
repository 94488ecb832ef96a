/*
 * Derives bonus looting and Fortune levels from skills and LUK. Both public level getters share
 * one calculation that differs only in the LUK divisor, and withHiddenFortune puts the block
 * figure on a copy of the breaking tool.
 */
package com.misaria.feature.konosuba;

import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

/** LUK-scaled looting (+1 per 50 LUK) and hidden block Fortune (+1 per 25 LUK). */
public final class FortuneLootService {
    public static int mobLootingLevel(LivingEntity entity) {
        return level(entity, false);
    }

    public static int blockFortuneLevel(LivingEntity entity) {
        return level(entity, true);
    }

    public static ItemStack withHiddenFortune(ServerLevel level, Entity breaker, ItemStack original) {
        // Non-living breakers, empty tools and a zero bonus get the original stack back rather
        // than a copy.
        if (!(breaker instanceof LivingEntity living) || original.isEmpty()) return original;
        int bonus = blockFortuneLevel(living);
        if (bonus <= 0) return original;
        ItemStack copy = original.copy();
        Holder.Reference<Enchantment> fortune = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.FORTUNE);
        // The bonus stacks on any Fortune the tool already has and is capped at 255, e.g. Fortune
        // III plus 7 becomes Fortune X.
        EnchantmentHelper.updateEnchantments(copy, enchantments -> enchantments.set(
                fortune, Math.min(255, enchantments.getLevel(fortune) + bonus)));
        return copy;
    }

    private static int level(LivingEntity entity, boolean blockLoot) {
        int base;
        if (SkillUtils.hasSkill(entity, MisariaSkills.FORTUNE_GOD.get())) {
            ManasSkillInstance skill = SkillAPI.getSkillsFrom(entity)
                    .getSkill(MisariaSkills.FORTUNE_GOD.get()).orElse(null);
            // Fortune God gives 3, or 4 once mastered; a missing skill instance counts as
            // unmastered.
            base = skill != null && skill.isMastered(entity) ? 4 : 3;
            if (entity instanceof Player player && KonosubaConfig.VALUES.adventurer.statusEnabled.get()) {
                long luck = KonosubaData.stat(player, KonosubaData.Stat.LUCK);
                // Adds whole multiples of the divisor without passing Integer.MAX_VALUE: a
                // mastered holder with 130 LUK gets 4 + 5 = 9 for blocks and 4 + 2 = 6 for mobs.
                base += (int) Math.min(Integer.MAX_VALUE - base,
                        luck / (blockLoot ? 25L : 50L));
            }
        } else base = SkillUtils.hasSkill(entity, MisariaSkills.ADVENTURER.get()) ? 1 : 0;
        // Without Fortune God, Adventurer alone gives 1; the clamp keeps a negative LUK stat from
        // pushing the level below zero.
        return Math.max(0, base);
    }

    private FortuneLootService() {
    }
}
