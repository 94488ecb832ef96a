// Stand-in for Tensura's TensuraMobEffectInstance: the source data Tensura adds to every MobEffectInstance.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.UUID;

public interface TensuraMobEffectInstance {
    /** The plain fields behind the methods below; a MobEffectInstance keeps one of these. */
    final class Data {
        public AbilitySlot sourceAbility;
        public UUID sourceUUID;
    }

    Data tensura$getData();

    default AbilitySlot tensura$getSourceAbility() { return tensura$getData().sourceAbility; }
    default void tensura$setSourceAbility(AbilitySlot slot) { tensura$getData().sourceAbility = slot; }
    default UUID tensura$getSourceUUID() { return tensura$getData().sourceUUID; }
    default void tensura$setSourceUUID(UUID uuid) { tensura$getData().sourceUUID = uuid; }
}
