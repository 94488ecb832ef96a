// Stand-in for Tensura's CookSkill: its cooking lowers a target's maximum health by a marked modifier.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class CookSkill extends Skill {
    public static final ResourceLocation COOKED_HP = ResourceLocation.fromNamespaceAndPath("tensura", "cooked_hp");

    public CookSkill() { super(SkillType.UNIQUE); }

    /** Removes the cooked-health modifier from the target's maximum health; true if it had one. */
    public static boolean removeCookedHP(LivingEntity target) {
        AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
        if (health == null || health.getModifier(COOKED_HP) == null) return false;
        health.removeModifier(COOKED_HP);
        return true;
    }
}
