// Stand-in for Tensura's TensuraSkill: a ManasSkill with magicule/aura costs, energy use and damage sources.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public class TensuraSkill extends ManasSkill {
    public static final SoundSource ABILITY_SOUND = SoundSource.PLAYERS;
    public static final AbilityConfig BASE_CONFIG = new AbilityConfig();

    /** Shared ability settings (plain values). */
    public static class AbilityConfig {
        public final LearningConfig Learning = new LearningConfig();

        public static class LearningConfig {
            public int learningFailCooldown = 30;
        }
    }

    @Override
    public TensuraSkillInstance createDefaultInstance() { return new TensuraSkillInstance(this); }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }

    /** True when the entity cannot pay this mode's costs (times the multiplier); otherwise the costs are paid. */
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode, float multiplier) {
        double aura = getAuraCost(entity, instance, mode) * multiplier;
        double magicule = getMagiculeCost(entity, instance, mode) * multiplier;
        return isOutOfEnergy(entity, instance, aura, magicule);
    }

    /** True when the entity has less aura or magicule than asked; otherwise both are paid. */
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, double aura, double magicule) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getAura() < aura || existence.getMagicule() < magicule) return true;
        if (aura > 0) existence.setAura(existence.getAura() - aura);
        if (magicule > 0) existence.setMagicule(existence.getMagicule() - magicule);
        if (aura > 0 || magicule > 0) existence.markDirty();
        return false;
    }

    /** A damage source of the given type caused by the entity, carrying this ability's instance and mode. */
    public DamageSource createSource(ManasSkillInstance instance, LivingEntity sourceEntity, ResourceKey<DamageType> damageType, int mode) {
        DamageSource source = sourceEntity.damageSources().source(damageType, sourceEntity);
        if ((Object) source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(instance);
            tensura.tensura$setAbilityMode(mode);
            tensura.tensura$setMagiculeCost(getMagiculeCost(sourceEntity, instance, mode));
            tensura.tensura$setAuraCost(getAuraCost(sourceEntity, instance, mode));
        }
        return source;
    }
}
