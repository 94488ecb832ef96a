// Stand-in for Tensura's IAbilityCreator: a skill that creates new abilities for its owner.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public interface IAbilityCreator {
    default int getCreatedSkillTimer(ManasSkillInstance instance, Player player) { return -1; }
    default int getCreationCooldown(ManasSkillInstance instance, Player player) { return 0; }
    default void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance created) {}
    default void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {}

    /** Opens the creation screen with the offered skill ids (SkillCreationOffers keeps the offer until the player picks). */
    default void openSkillCreationMenu(ManasSkillInstance instance, ServerPlayer player, int mode, List<ResourceLocation> choices) {
        SkillCreationOffers.open(player, new SkillCreationOffers.Offer(this, instance, mode, List.copyOf(choices)));
    }
}
