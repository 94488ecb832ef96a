package com.misaria.feature.mushoku.skill;

import net.minecraft.resources.ResourceLocation;

/**
 * Unique precursor of Technique God. TechniqueGodSkill holds what differs for it: the copy chance
 * (45%, 65% mastered), a single refinery output and two refining steps per tick.
 */
public final class OriginatorSkill extends TechniqueGodSkill {
    public OriginatorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/originator.png");
    }
}
