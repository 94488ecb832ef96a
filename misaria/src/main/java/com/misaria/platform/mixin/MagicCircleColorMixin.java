/*
 * Hooks the return of MagicCircleRenderer.getRenderColor and, after the native color is computed,
 * swaps in a fixed ARGB color picked from the skill id's path. The path is tested against an
 * if-else chain in order, so the first group that matches wins. Paths that match no group leave
 * the native return value in place.
 */
package com.misaria.platform.mixin;

import io.github.manasmods.tensura.client.entity.circle.MagicCircleRenderer;
import io.github.manasmods.tensura.entity.magic.MagicCircle;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.util.Color;

/**
 * Replaces the color MagicCircleRenderer returns, but only for circles whose skill id is in the
 * "misaria" namespace. Every other circle keeps its native color.
 */
@org.spongepowered.asm.mixin.Mixin(MagicCircleRenderer.class)
public abstract class MagicCircleColorMixin {
    /**
     * Injected at RETURN with cancellable set, so setReturnValue replaces the color the renderer
     * already computed. partialTick and packedLight are only here to match the signature and are
     * never read.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "getRenderColor(Lio/github/manasmods/tensura/entity/magic/MagicCircle;FI)Lsoftware/bernie/geckolib/util/Color;",
            at = @org.spongepowered.asm.mixin.injection.At("RETURN"),
            cancellable = true)
    private void misaria$tintCircle(MagicCircle circle, float partialTick, int packedLight,
                                      CallbackInfoReturnable<Color> callback) {
        // Both nulls are checked before the namespace is read. A circle with no skill, no skill
        // id, or an id outside misaria returns early and keeps the native color.
        if (circle.getSkill() == null || circle.getSkill().getSkillId() == null
                || !"misaria".equals(circle.getSkill().getSkillId().getNamespace())) return;
        String path = circle.getSkill().getSkillId().getPath();
        // Order matters only for paths that fit more than one group. The gravity test uses
        // contains, so any path holding that substring, e.g. reverse_gravity, falls into the
        // second group.
        if (path.equals("time_stop") || path.equals("time_reverse") || path.equals("divination")) {
            // ofARGB takes alpha first, so every branch sets a partly transparent color: alpha 220
            // here and 230 to 238 below.
            callback.setReturnValue(Color.ofARGB(220, 150, 255, 184));
        } else if (path.contains("gravity") || path.equals("push") || path.equals("pull")
                || path.equals("almighty_push") || path.equals("planetary_devastation")
                || path.equals("flight")) {
            callback.setReturnValue(Color.ofARGB(230, 220, 112, 255));
        } else if (path.equals("arch_priest")) {
            callback.setReturnValue(Color.ofARGB(232, 255, 244, 145));
        } else if (path.equals("water_god_aqua")) {
            callback.setReturnValue(Color.ofARGB(238, 255, 250, 190));
        } else if (path.equals("wizard") || path.equals("explosion_god_megumin")) {
            callback.setReturnValue(Color.ofARGB(235, 255, 48, 18));
        } else if (path.equals("crusader") || path.equals("fortress_god_darkness")) {
            callback.setReturnValue(Color.ofARGB(232, 255, 196, 52));
        }
    }
}
