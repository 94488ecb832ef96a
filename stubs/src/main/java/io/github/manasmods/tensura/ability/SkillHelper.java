// Stand-in for Tensura's SkillHelper: granting a skill instance to an entity with its acquiring message.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public final class SkillHelper {
    private SkillHelper() {}

    public static MutableComponent getAcquiringMessage(ManasSkillInstance instance) {
        return Component.translatable("tensura.skill.acquire", instance.getChatDisplayName(true)).withStyle(ChatFormatting.GOLD);
    }

    /** Learns the instance, removed again after removeTime seconds (-1: never); true when learned. */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime) {
        instance.setRemoveTime(removeTime);
        return SkillAPI.getSkillsFrom(entity).learnSkill(instance, getAcquiringMessage(instance));
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance) {
        return learnSkill(entity, instance, -1);
    }
}
