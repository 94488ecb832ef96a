package com.misaria.feature.mushoku.skill;

/**
 * Unique precursor of Demon God. DemonGodSkill holds every stat, duration and cooldown that differs
 * for it.
 */
public final class DemonicSoulSkill extends DemonGodSkill {
    public DemonicSoulSkill() {
        super(SkillType.UNIQUE);
    }
}
