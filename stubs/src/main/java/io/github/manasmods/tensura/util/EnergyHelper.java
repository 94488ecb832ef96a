// Stand-in for Tensura's EnergyHelper: maxima from the MAX_MAGICULE/MAX_AURA attributes, current values from the existence storage.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class EnergyHelper {
    /** Share of the victim's maximum EP that its killer gains. */
    public static final double EP_GAIN_RATIO = 0.1D;

    private EnergyHelper() {}

    public static double getMaxMagicule(LivingEntity entity) { return entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE); }

    public static double getMaxAura(LivingEntity entity) { return entity.getAttributeValue(TensuraAttributes.MAX_AURA); }

    public static double getMaxEP(LivingEntity entity) { return getMaxMagicule(entity) + getMaxAura(entity); }

    public static void setMaxMagicule(LivingEntity entity, double value) { setBase(entity, TensuraAttributes.MAX_MAGICULE, value); }

    public static void setMaxAura(LivingEntity entity, double value) { setBase(entity, TensuraAttributes.MAX_AURA, value); }

    /** Raises max magicule and max aura each by the amount. */
    public static void increaseMaxEP(LivingEntity entity, double amount) {
        setMaxMagicule(entity, baseOf(entity, TensuraAttributes.MAX_MAGICULE) + amount);
        setMaxAura(entity, baseOf(entity, TensuraAttributes.MAX_AURA) + amount);
    }

    /** EP the killer gains from the victim. */
    public static double getEPGain(LivingEntity victim, LivingEntity killer) { return getMaxEP(victim) * EP_GAIN_RATIO; }

    public static double getMagicule(LivingEntity entity) { return TensuraStorages.getExistenceFrom(entity).getMagicule(); }

    public static double getAura(LivingEntity entity) { return TensuraStorages.getExistenceFrom(entity).getAura(); }

    /** True when the skill instance's mode costs more than the entity has; otherwise the costs are paid. */
    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return instance.getSkill() instanceof TensuraSkill skill && skill.isOutOfEnergy(entity, instance, mode, 1.0F);
    }

    /** True when the entity has less aura or magicule than asked; otherwise both are paid. */
    public static boolean isOutOfEnergy(LivingEntity entity, double aura, double magicule) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getAura() < aura || existence.getMagicule() < magicule) return true;
        existence.setAura(existence.getAura() - Math.max(0.0D, aura));
        existence.setMagicule(existence.getMagicule() - Math.max(0.0D, magicule));
        existence.markDirty();
        return false;
    }

    private static double baseOf(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0D : instance.getBaseValue();
    }

    private static void setBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }
}
