// Stand-in for the game's ServerStatsCounter: a server player's statistic values, remembering which changed.
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter extends StatsCounter {
    private final Set<Stat<?>> dirty = new HashSet<>();

    @Override
    public void setValue(Player player, Stat<?> stat, int value) {
        super.setValue(player, stat, value);
        dirty.add(stat);
    }

    public Set<Stat<?>> getDirty() { return dirty; }
}
