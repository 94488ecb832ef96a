// Stand-in for Tensura's TensuraRace: a ManasRace with energy ranges, alignment, intrinsic skills and evolution requirements.
package io.github.manasmods.tensura.race;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.Alignment;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;

public class TensuraRace extends ManasRace {
    public TensuraRace(Difficulty difficulty) { super(difficulty); }

    public Pair<Double, Double> getBaseAuraRange() { return Pair.of(0.0D, 0.0D); }
    public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(0.0D, 0.0D); }
    public Alignment getAlignment() { return Alignment.NEUTRAL; }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) { return Map.of(); }

    /** Weighted progress (0..100) of the requirements for evolving into this race. */
    public float getEvolutionProgress(ManasRaceInstance previous, LivingEntity entity) {
        float total = 0.0F;
        for (Map.Entry<EvolutionRequirement, Float> entry : getEvolutionRequirements(previous, entity).entrySet()) {
            total += Math.min(1.0F, entry.getKey().getProgress(previous, entity)) * entry.getValue();
        }
        return total;
    }

    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    /** Puts every intrinsic learnable magic into the entity's storage as not-yet-learned (mastery below 0). */
    public void gainIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (TensuraSkill skill : getIntrinsicLearnable(instance, entity)) {
            if (storage.getSkill(skill).isPresent()) continue;
            ManasSkillInstance learnable = skill.createDefaultInstance();
            learnable.setMastery(-100);
            storage.updateSkill(learnable, true);
        }
    }

    /** Grants the intrinsic skills and the learnables of the race. */
    @Override
    public void triggerEvolutionRewards(ManasRaceInstance instance, LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ManasSkill skill : getIntrinsicSkills(instance, entity)) {
            if (storage.getSkill(skill).isEmpty()) storage.learnSkill(skill);
        }
        gainIntrinsicLearnable(instance, entity);
    }
}
