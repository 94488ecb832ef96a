// Stand-in for Tensura's TensuraMobEffect: the base of its effects, with helpers that add effects with their source.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class TensuraMobEffect extends MobEffect {
    public TensuraMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /** Adds the effect to the target, recording the entity and skill it came from. */
    public static boolean addEffect(LivingEntity target, MobEffectInstance instance, Entity source, ManasSkill skill) {
        if (instance instanceof TensuraMobEffectInstance tensura) {
            if (source != null) tensura.tensura$setSourceUUID(source.getUUID());
            if (skill != null) tensura.tensura$setSourceAbility(new AbilitySlot(skill, 0));
        }
        return target.addEffect(instance, source);
    }

    /** Adds the effect to the target, recording the source's UUID and the skill and mode it came from. */
    public static boolean addEffect(LivingEntity target, Holder<MobEffect> effect, int ticks, int amplifier,
                                    boolean ambient, boolean visible, boolean showIcon,
                                    UUID source, ManasSkill skill, int mode) {
        MobEffectInstance instance = new MobEffectInstance(effect, ticks, amplifier, ambient, visible, showIcon);
        if (instance instanceof TensuraMobEffectInstance tensura) {
            tensura.tensura$setSourceUUID(source);
            if (skill != null) tensura.tensura$setSourceAbility(new AbilitySlot(skill, mode));
        }
        return target.addEffect(instance);
    }

    /** Removes every active effect of the entity whose effect matches. */
    public static void removePredicateEffect(LivingEntity entity, Predicate<Holder<MobEffect>> predicate) {
        List<Holder<MobEffect>> matching = entity.getActiveEffects().stream()
                .map(MobEffectInstance::getEffect).filter(predicate).toList();
        matching.forEach(entity::removeEffect);
    }
}
