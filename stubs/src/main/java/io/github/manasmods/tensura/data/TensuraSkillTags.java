// Stand-in for Tensura's TensuraSkillTags: its skill tag keys.
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class TensuraSkillTags {
    private TensuraSkillTags() {}

    public static final TagKey<ManasSkill> NO_PLUNDERING = TagKey.create(SkillRegistry.KEY, ResourceLocation.fromNamespaceAndPath("tensura", "no_plundering"));
}
