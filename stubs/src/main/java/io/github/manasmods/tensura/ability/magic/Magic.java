// Stand-in for Tensura's Magic: a TensuraSkill cast by holding its key for a casting time.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public class Magic extends TensuraSkill {
    public enum MagicType { ASPECTUAL, SPIRITUAL, SUMMONING }

    public static final MagicConfig MAGIC_CONFIG = new MagicConfig();

    /** Magic settings (plain values). */
    public static class MagicConfig {
        public final Mastery AspectualMagic = new Mastery();
        public final Mastery SpiritualMagic = new Mastery();

        public static class Mastery {
            public int masteryLow = 100;
            public int masteryHigh = 200;
        }
    }

    private final MagicType type;

    public Magic(MagicType type) { this.type = type; }

    public MagicType getType() { return type; }

    public int getDefaultCastTime() { return 20; }

    public int getMasteryCastTime() { return getDefaultCastTime() / 2; }

    /** Magicule it costs to learn this magic. */
    public double getDefaultAcquiringMagiculeCost() { return 0.0D; }

    /** Ticks the key must be held before the magic goes off. */
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        return getCastingTime(instance, entity, instance.isMastered(entity) ? getMasteryCastTime() : getDefaultCastTime(), false);
    }

    /** The base ticks divided by the entity's chant speed, unless the chant speed is ignored. */
    protected int getCastingTime(ManasSkillInstance instance, LivingEntity entity, int baseTicks, boolean ignoreChantSpeed) {
        if (ignoreChantSpeed) return Math.max(0, baseTicks);
        AttributeInstance speed = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
        double factor = speed == null || speed.getValue() <= 0.0D ? 1.0D : speed.getValue();
        return Math.max(0, (int) Math.round(baseTicks / factor));
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return instance.getMastery() >= 0 && super.canActivateSkill(instance, entity, mode);
    }

    /** Keeps casting while held: shows the casting visual and the remaining time. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        int castingTime = getCastingTime(instance, entity);
        if (entity instanceof Player player) applyCastingVisual(instance, player, heldTicks, mode, castingTime);
        renderRemainingTime(entity, heldTicks, castingTime);
        return true;
    }

    protected void applyCastingVisual(ManasSkillInstance instance, Player player, int heldTicks, int mode, int castingTime) {}

    protected void renderRemainingTime(LivingEntity entity, int counter, int castingTime) {}
}
