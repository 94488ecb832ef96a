/*
 * Runs after MagicCircleRenderer computes a circle's render colour and, for skills in the misaria
 * namespace, swaps in one of two fixed ARGB colours, chosen by the skill id's path.
 */
package com.misaria.mixin;

import io.github.manasmods.tensura.client.entity.circle.MagicCircleRenderer;
import io.github.manasmods.tensura.entity.magic.MagicCircle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.util.Color;

@Mixin(MagicCircleRenderer.class)
public abstract class MagicCircleColorMixin {
    /**
     * Recolours only circles whose skill is in the misaria namespace. A missing skill or id, or
     * any other namespace, keeps the computed colour.
     */
    @Inject(method = "getRenderColor(Lio/github/manasmods/tensura/entity/magic/MagicCircle;FI)Lsoftware/bernie/geckolib/util/Color;", at = @At("RETURN"), cancellable = true)
    private void misaria$tintCircle(MagicCircle circle, float partialTick, int packedLight, CallbackInfoReturnable<Color> callback) {
        // The null checks come first, so getNamespace and getPath are never called on a missing
        // skill or id.
        if (circle.getSkill() == null || circle.getSkill().getSkillId() == null) return;
        if (!"misaria".equals(circle.getSkill().getSkillId().getNamespace())) return;
        String path = circle.getSkill().getSkillId().getPath();
        // Time stop, time reverse and divination share one colour, while any path containing
        // "gravity", plus push, pull, both almighty variants and flight, share the other; the
        // first branch wins, and other misaria paths keep the computed colour.
        if (path.equals("time_stop") || path.equals("time_reverse") || path.equals("divination"))
            callback.setReturnValue(Color.ofARGB(220, 150, 255, 184));
        else if (path.contains("gravity") || path.equals("push") || path.equals("pull") || path.equals("almighty_push") || path.equals("almighty_pull") || path.equals("flight"))
            callback.setReturnValue(Color.ofARGB(230, 220, 112, 255));
    }
}
