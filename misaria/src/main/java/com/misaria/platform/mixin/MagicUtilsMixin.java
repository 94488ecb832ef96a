package com.misaria.platform.mixin;

import com.misaria.registry.MisariaSkills;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;

/**
 * Forces MagicUtils.hasChantAnnulment to report true while Quagmire, Education God,
 * Demonic Soul or Demon God is toggled, or while Laplace is learned. In every other
 * case the native check runs unchanged.
 */
@org.spongepowered.asm.mixin.Mixin(io.github.manasmods.tensura.ability.magic.MagicUtils.class)
public abstract class MagicUtilsMixin {

    /**
     * Runs at HEAD, so a forced true skips the native check. When no branch sets a value, the
     * native check runs as usual.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "hasChantAnnulment",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
            cancellable = true)
    private static void misaria$quagmireChantAnnulment(LivingEntity entity,
                                                         org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> callback) {
        // Both branches give the same result. They differ only in that Laplace is checked with
        // hasSkill, so it needs no toggle.
        if (SkillUtils.isSkillToggled(entity, MisariaSkills.QUAGMIRE.get()) || SkillUtils.isSkillToggled(entity, MisariaSkills.EDUCATION_GOD.get())) {
            callback.setReturnValue(true);
        } else if (SkillUtils.isSkillToggled(entity, MisariaSkills.DEMONIC_SOUL.get())
                || SkillUtils.isSkillToggled(entity, MisariaSkills.DEMON_GOD.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.LAPLACE.get())) {
            callback.setReturnValue(true);
        }
    }
}
