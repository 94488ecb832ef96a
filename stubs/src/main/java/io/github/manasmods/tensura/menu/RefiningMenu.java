// Stand-in for Tensura's RefiningMenu: the menu in which a refining skill turns its inputs into a result.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.IRefining;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;

public class RefiningMenu<T> extends AbstractContainerMenu {
    private final Player player;
    private final ManasSkillInstance skill;
    private final SimpleContainer input = new SimpleContainer(8);
    private final ResultContainer output = new ResultContainer();
    private boolean refining;

    public RefiningMenu(int containerId, Inventory playerInventory, ManasSkillInstance skill) {
        // No menu type is passed, so getType throws UnsupportedOperationException for this stub
        // menu, whereas a menu the game opens for a player needs a registered type to be sent to
        // the client.
        super(null, containerId);
        this.player = playerInventory.player;
        this.skill = skill;
        input.addListener(this::slotsChanged);
    }

    /** Inputs changed: the ability refines them into the result while it can. */
    @Override
    public void slotsChanged(Container container) {
        if (container == input && !refining && skill.getSkill() instanceof IRefining<?> ability) {
            refining = true;
            try {
                while (ability.onRefining(skill, this, player.level(), player, input, output)) {}
            } finally {
                refining = false;
            }
        }
        super.slotsChanged(container);
    }

    public Player getPlayer() { return player; }
    public ManasSkillInstance getSkill() { return skill; }
    public SimpleContainer getInput() { return input; }
    public ResultContainer getOutput() { return output; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) { return player == this.player && player.isAlive(); }
}
