// Stand-in for Tensura's TensuraDamageSource: the ability data Tensura adds to every DamageSource.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;

public interface TensuraDamageSource {
    /** The plain fields behind the methods below; a DamageSource keeps one of these. */
    final class Data {
        public ManasSkillInstance abilityInstance;
        public int abilityMode;
        public double magiculeCost;
        public double auraCost;
        public Element element;
        public float barrierBypassLevel;
        public float resistanceBypassLevel;
        public boolean dodgeBypass;
    }

    Data tensura$getData();

    default ManasSkillInstance tensura$getAbilityInstance() { return tensura$getData().abilityInstance; }
    default void tensura$setAbilityInstance(ManasSkillInstance instance) { tensura$getData().abilityInstance = instance; }
    default int tensura$getAbilityMode() { return tensura$getData().abilityMode; }
    default void tensura$setAbilityMode(int mode) { tensura$getData().abilityMode = mode; }
    default double tensura$getMagiculeCost() { return tensura$getData().magiculeCost; }
    default void tensura$setMagiculeCost(double cost) { tensura$getData().magiculeCost = cost; }
    default double tensura$getAuraCost() { return tensura$getData().auraCost; }
    default void tensura$setAuraCost(double cost) { tensura$getData().auraCost = cost; }
    default Element tensura$getElement() { return tensura$getData().element; }
    default void tensura$setElement(Element element) { tensura$getData().element = element; }
    default float tensura$getBarrierBypassLevel() { return tensura$getData().barrierBypassLevel; }
    default void tensura$setBarrierBypassLevel(float level) { tensura$getData().barrierBypassLevel = level; }
    default float tensura$getResistanceBypassLevel() { return tensura$getData().resistanceBypassLevel; }
    default void tensura$setResistanceBypassLevel(float level) { tensura$getData().resistanceBypassLevel = level; }
    default boolean tensura$isDodgeBypass() { return tensura$getData().dodgeBypass; }
    default void tensura$setDodgeBypass() { tensura$getData().dodgeBypass = true; }
}
