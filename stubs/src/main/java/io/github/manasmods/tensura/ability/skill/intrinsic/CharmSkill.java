// Stand-in for Tensura's CharmSkill: charms the looked-at entity so that the user becomes its owner.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.template.subclass.IArenaBoss;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CharmSkill extends Skill {
    private static final CharmConfig CONFIG = new CharmConfig();

    /** Charm settings (plain values). */
    public static class CharmConfig {
        public double range = 10.0D;
    }

    public CharmSkill() { super(SkillType.INTRINSIC); }

    /** Whether the target may be mind-controlled: alive, and not a player or boss when those are excluded. */
    public static boolean canMindControl(LivingEntity target, Level level, boolean excludePlayers, boolean excludeBosses) {
        if (target == null || !target.isAlive()) return false;
        if (excludePlayers && target instanceof Player) return false;
        return !(excludeBosses && target instanceof IArenaBoss);
    }

    /**
     * Charms the looked-at entity if its maximum EP is below the user's: mode 0 makes the user its
     * permanent owner, any other mode its temporary owner.
     */
    public static void charm(ManasSkillInstance instance, LivingEntity user, int mode) {
        if (user.level().isClientSide) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, CONFIG.range, false);
        if (!canMindControl(target, user.level(), true, true)) return;
        if (EnergyHelper.getMaxEP(target) >= EnergyHelper.getMaxEP(user)) return;
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, user, mode == 0).isFalse()) return;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (mode == 0) existence.setPermanentOwner(user.getUUID());
        else existence.setTemporaryOwner(user.getUUID());
        existence.markDirty();
        if (target instanceof Mob mob && mob.getTarget() == user) mob.setTarget(null);
        instance.addMasteryPoint(user);
    }
}
