// Stand-in for Tensura's IRefining: a spatial-storage ability that refines items by recipe.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.RefiningMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.level.Level;

public interface IRefining<T> extends ISpatialStorage {
    default boolean isAutoRefiningAllowed() { return false; }
    default boolean hasAutoCraftingTab() { return false; }

    default boolean onRefining(ManasSkillInstance instance, RefiningMenu<?> menu, Level level, Player player,
                               SimpleContainer input, ResultContainer output) { return false; }

    default boolean onRefining(Level level, Player player, ManasSkillInstance instance, SpatialStorageContainer storage) { return false; }

    /** One automatic refining step over the stored items; true when it made progress. */
    default boolean onRefiningTick(ManasSkillInstance instance, Player player) {
        if (!isAutoRefiningAllowed()) return false;
        return onRefining(player.level(), player, instance, getSpatialStorage(instance, player.registryAccess()));
    }

    /** Opens the refining menu over this ability for a player on the server. */
    default void openRefiningMenu(LivingEntity entity, ManasSkillInstance instance) {
        if (!(entity instanceof Player player) || entity.level().isClientSide) return;
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (id, inventory, viewer) -> new RefiningMenu<T>(id, inventory, instance), instance.getDisplayName()));
    }
}
