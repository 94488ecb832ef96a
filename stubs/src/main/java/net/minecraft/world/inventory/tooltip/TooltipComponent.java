// Stand-in for the game's TooltipComponent: extra data an item tooltip can show.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
