// Stand-in for Tensura's HudConfig: the settings of its HUD.
package io.github.manasmods.tensura.config.client;

public class HudConfig {
    public boolean tensuraHud = true;
    public StatusBars statusBars = new StatusBars();

    public static class StatusBars {
        public boolean render = true;
        public boolean leftSide = true;
    }
}
