// Stand-in for Tensura's TensuraSkillEvents: listener lists fired when an ability damages terrain or plunders a skill.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public interface TensuraSkillEvents {
    /** Before an ability changes terrain at a position: interruptFalse forbids it. */
    Event<SkillGriefEvent> SKILL_GRIEF_PRE = EventFactory.createEventResult(SkillGriefEvent.class);
    /** After an ability changed terrain at a position. */
    Event<SkillGriefEvent> SKILL_GRIEF_POS = EventFactory.createEventResult(SkillGriefEvent.class);
    /** Before a user takes (copies or steals) a skill of the target: interruptFalse forbids it, the Changeable may swap it. */
    Event<SkillPlunderEvent> SKILL_PLUNDER = EventFactory.createEventResult(SkillPlunderEvent.class);

    @FunctionalInterface
    interface SkillGriefEvent {
        EventResult grief(ManasSkillInstance instance, Level level, LivingEntity owner, double x, double y, double z);
    }

    @FunctionalInterface
    interface SkillPlunderEvent {
        EventResult plunder(LivingEntity target, LivingEntity user, boolean remove, Changeable<ManasSkill> skill);
    }
}
