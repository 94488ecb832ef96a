// Stand-in for Tensura's Skill: a TensuraSkill of a skill type (common, extra, intrinsic, unique, ultimate, resistance).
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Skill extends TensuraSkill {
    public enum SkillType { COMMON, EXTRA, INTRINSIC, RESISTANCE, UNIQUE, ULTIMATE }

    private final SkillType type;

    public Skill(SkillType type) { this.type = type; }

    public SkillType getType() { return type; }
}
