/*
 * Hooks the start of a resist skill's effect-added handler. When the incoming effect is the
 * anti-regeneration effect, or SwordGodGalFarionSkill reports god-slaying suppression on the
 * entity, a resist of the NULLIFICATION type ends the handler at once with true, so none of its
 * own logic runs. Every other case falls through to the original method.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.feature.mushoku.skill.SwordGodGalFarionSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ResistSkill.class, remap = false)
public abstract class AntiRegenerationNullificationMixin {
    @Inject(method = "onEffectAdded", at = @At("HEAD"), cancellable = true)
    private void misaria$bypassEffectNullification(
        ManasSkillInstance instance,
        LivingEntity entity,
        Entity source,
        Changeable<MobEffectInstance> effect,
        CallbackInfoReturnable<Boolean> callback) {
        // The null and isEmpty checks come first so get() is only reached when an effect is
        // present. With no effect, only the suppression check below can set blocked.
        boolean blocked = effect != null && !effect.isEmpty()
            && effect.get().getEffect().value() instanceof AntiRegenerationEffect;
        blocked = blocked || SwordGodGalFarionSkill.isGodSlayingSuppressed(entity);
        // Resist types other than NULLIFICATION are left to the original handler. The cast through
        // Object is the usual mixin way to reach the target instance.
        if (blocked && ((ResistSkill) (Object) this).getResistType() == ResistSkill.ResistType.NULLIFICATION) {
            callback.setReturnValue(true);
        }
    }
}
