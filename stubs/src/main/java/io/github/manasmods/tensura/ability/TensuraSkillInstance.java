// Stand-in for Tensura's TensuraSkillInstance: the skill instance Tensura's abilities create.
package io.github.manasmods.tensura.ability;

public class TensuraSkillInstance extends io.github.manasmods.manascore.skill.api.ManasSkillInstance {
    public TensuraSkillInstance(TensuraSkill skill) { super(skill); }
}
