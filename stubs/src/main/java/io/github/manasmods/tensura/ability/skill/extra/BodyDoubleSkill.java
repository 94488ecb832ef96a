// Stand-in for Tensura's BodyDoubleSkill: summons an owned clone of the entity with given magicule.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BodyDoubleSkill extends Skill {
    public BodyDoubleSkill() { super(SkillType.EXTRA); }

    /** Spawns a clone owned by the owner at the position; null on the client. */
    public static CloneEntity summonClone(ManasSkillInstance instance, LivingEntity owner, Level level, double maxMagicule,
                                          double magicule, CloneEntity.CopySkill copySkill, Vec3 position) {
        if (level.isClientSide) return null;
        CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
        clone.moveTo(position.x, position.y, position.z, owner.getYRot(), owner.getXRot());
        clone.setOwnerUUID(owner.getUUID());
        clone.setSkill(instance);
        clone.copyStatsAndSkills(owner, copySkill, true);
        EnergyHelper.setMaxMagicule(clone, maxMagicule);
        IExistence existence = TensuraStorages.getExistenceFrom(clone);
        existence.setMagicule(magicule);
        existence.setPermanentOwner(owner.getUUID());
        existence.markDirty();
        level.addFreshEntity(clone);
        return clone;
    }
}
