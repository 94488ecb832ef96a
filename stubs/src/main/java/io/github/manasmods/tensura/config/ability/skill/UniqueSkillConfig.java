// Stand-in for Tensura's UniqueSkillConfig: the settings of its unique skills.
package io.github.manasmods.tensura.config.ability.skill;

public class UniqueSkillConfig {
    public GreatSage greatSage = new GreatSage();

    /** Great Sage: the chances (in percent) that an analysis copies a skill. */
    public static class GreatSage {
        public double copyChance = 10.0D;
        public double copyChanceMastered = 25.0D;
    }
}
