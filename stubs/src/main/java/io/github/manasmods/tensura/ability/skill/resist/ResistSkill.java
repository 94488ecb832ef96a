// Stand-in for Tensura's ResistSkill: a resistance or nullification skill that can block effects.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ResistSkill extends Skill {
    public enum ResistType { RESISTANCE, NULLIFICATION }

    private final ResistType resistType;
    private final List<Holder<MobEffect>> resistedEffects;

    public ResistSkill(ResistType resistType) { this(resistType, List.of()); }

    public ResistSkill(ResistType resistType, List<Holder<MobEffect>> resistedEffects) {
        super(SkillType.RESISTANCE);
        this.resistType = resistType;
        this.resistedEffects = List.copyOf(resistedEffects);
    }

    public ResistType getResistType() { return resistType; }

    public List<Holder<MobEffect>> getResistedEffects() { return resistedEffects; }

    /** A nullification skill blocks (returns false for) the effects it resists. */
    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        if (resistType != ResistType.NULLIFICATION || effect == null || effect.isEmpty()) return true;
        return !resistedEffects.contains(effect.get().getEffect());
    }
}
