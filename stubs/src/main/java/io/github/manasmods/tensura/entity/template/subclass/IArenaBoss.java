// Stand-in for Tensura's IArenaBoss: marks the bosses of the arena.
package io.github.manasmods.tensura.entity.template.subclass;

public interface IArenaBoss {
}
