// Stand-in for Tensura's SelfRegenerationSkill: while toggled, heals the entity each tick, paying magicule for it.
package io.github.manasmods.tensura.ability.skill.common;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.LivingEntity;

public class SelfRegenerationSkill extends Skill {
    /** Health healed per tick. */
    public static final float HEAL_PER_TICK = 1.0F / 20.0F;
    /** Magicule paid per health point healed. */
    public static final double MAGICULE_PER_HEALTH = 10.0D;

    public SelfRegenerationSkill() { super(SkillType.COMMON); }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.isToggled(); }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        float missing = entity.getMaxHealth() - entity.getHealth();
        if (missing <= 0.0F || entity.isDeadOrDying()) return;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        float heal = Math.min(missing, HEAL_PER_TICK);
        double cost = heal * MAGICULE_PER_HEALTH;
        if (existence.getMagicule() < cost) return;
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        entity.heal(heal);
    }
}
