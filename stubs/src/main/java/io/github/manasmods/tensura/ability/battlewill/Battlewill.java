// Stand-in for Tensura's Battlewill: an aura-based TensuraSkill.
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Battlewill extends TensuraSkill {
}
