// Stand-in for ManasCore's TickingSkill: a skill whose key is being held, with its key, mode and held ticks.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;

public class TickingSkill {
    private final ManasSkill skill;
    private final int keyNumber;
    private final int mode;
    private int duration;

    public TickingSkill(ManasSkill skill, int keyNumber, int mode) {
        this.skill = skill;
        this.keyNumber = keyNumber;
        this.mode = mode;
    }

    public ManasSkill getSkill() { return skill; }
    public int getKeyNumber() { return keyNumber; }
    public int getMode() { return mode; }
    public int getDuration() { return duration; }
    public int increaseDuration() { return ++duration; }

    /** The same held skill with its held ticks, as the owner's client is sent it. */
    public TickingSkill copy() {
        TickingSkill copy = new TickingSkill(skill, keyNumber, mode);
        copy.duration = duration;
        return copy;
    }
}
