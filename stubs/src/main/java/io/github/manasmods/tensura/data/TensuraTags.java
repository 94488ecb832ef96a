// Stand-in for Tensura's TensuraTags: its other tag keys.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;

public final class TensuraTags {
    private TensuraTags() {}

    public static final class MobEffects {
        private MobEffects() {}

        public static final TagKey<MobEffect> AFFECTED_BY_ANTI_SKILL = TagKey.create(Registries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath("tensura", "affected_by_anti_skill"));
    }
}
