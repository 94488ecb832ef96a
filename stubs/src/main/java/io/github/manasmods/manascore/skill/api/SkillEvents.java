// Stand-in for ManasCore's SkillEvents: listener lists fired around unlocking, activating, toggling, ticking and mastering skills.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public interface SkillEvents {
    Event<SkillUnlockEvent> UNLOCK_SKILL = EventFactory.createEventResult(SkillUnlockEvent.class);
    Event<RemoveSkillEvent> REMOVE_SKILL = EventFactory.createEventResult(RemoveSkillEvent.class);
    Event<SkillActivationEvent> ACTIVATE_SKILL = EventFactory.createEventResult(SkillActivationEvent.class);
    Event<SkillReleaseEvent> RELEASE_SKILL = EventFactory.createEventResult(SkillReleaseEvent.class);
    Event<SkillToggleEvent> TOGGLE_SKILL = EventFactory.createEventResult(SkillToggleEvent.class);
    Event<SkillScrollEvent> SKILL_SCROLL = EventFactory.createEventResult(SkillScrollEvent.class);
    Event<SkillScrollClientEvent> SKILL_SCROLL_CLIENT = EventFactory.createEventResult(SkillScrollClientEvent.class);
    Event<SkillTickEvent> SKILL_PRE_TICK = EventFactory.createEventResult(SkillTickEvent.class);
    Event<SkillPostTickEvent> SKILL_POST_TICK = EventFactory.createLoop(SkillPostTickEvent.class);
    Event<SkillMasteryEvent> SKILL_MASTERY = EventFactory.createEventResult(SkillMasteryEvent.class);

    @FunctionalInterface
    interface SkillUnlockEvent {
        EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<MutableComponent> message);
    }

    @FunctionalInterface
    interface RemoveSkillEvent {
        EventResult removeSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<MutableComponent> message);
    }

    @FunctionalInterface
    interface SkillActivationEvent {
        EventResult activateSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode);
    }

    @FunctionalInterface
    interface SkillReleaseEvent {
        EventResult releaseSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode, int heldTicks);
    }

    @FunctionalInterface
    interface SkillToggleEvent {
        EventResult toggleSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner);
    }

    @FunctionalInterface
    interface SkillScrollEvent {
        EventResult scroll(Changeable<ManasSkillInstance> instance, LivingEntity owner, int mode, double delta);
    }

    /** Client side of a scroll over a held skill; the mode may be changed. */
    @FunctionalInterface
    interface SkillScrollClientEvent {
        EventResult scroll(ManasSkillInstance instance, LivingEntity owner, Changeable<Integer> mode, double delta);
    }

    @FunctionalInterface
    interface SkillTickEvent {
        EventResult tick(ManasSkillInstance instance, LivingEntity owner);
    }

    @FunctionalInterface
    interface SkillPostTickEvent {
        void tick(ManasSkillInstance instance, LivingEntity owner);
    }

    @FunctionalInterface
    interface SkillMasteryEvent {
        EventResult master(ManasSkillInstance instance, LivingEntity owner, Changeable<Double> amount);
    }
}
