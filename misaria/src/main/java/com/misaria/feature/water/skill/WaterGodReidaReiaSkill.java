/*
 * Ultimate form of the water-style carrier, sharing every hook of WaterSaintSkill under the
 * ULTIMATE skill type with its own icon.
 */
package com.misaria.feature.water.skill;

import com.misaria.feature.water.data.WaterStyleData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class WaterGodReidaReiaSkill extends WaterSaintSkill {
    public WaterGodReidaReiaSkill() { super(Skill.SkillType.ULTIMATE); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/water_god_reida_reia.png"); }
    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        super.onLearnSkill(instance, livingEntity);
        // The super call already mirrored the masks but skipped the unique hook because isUltimate
        // is true here, so syncing again after onUltimateAcquired copies whatever that call
        // changed into this instance's tag.
        if (livingEntity instanceof ServerPlayer player) { WaterStyleData.onUltimateAcquired(player); syncArts(instance, player); }
    }
}
