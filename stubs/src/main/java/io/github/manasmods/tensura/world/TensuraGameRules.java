// Stand-in for Tensura's TensuraGameRules: its game rules.
package io.github.manasmods.tensura.world;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class TensuraGameRules {
    private TensuraGameRules() {}

    public static final GameRules.Key<GameRules.BooleanValue> SKILL_GRIEF =
            GameRules.register("skillGrief", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> TRULY_UNIQUE =
            GameRules.register("trulyUnique", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> DISABLE_DAEMON_AUTO_MAGIC =
            GameRules.register("disableDaemonAutoMagic", GameRules.Category.MISC, GameRules.BooleanValue.create(false));

    /** Whether skills may break and place blocks in this level. */
    public static boolean canSkillGrief(Level level) {
        return level.getGameRules().getBoolean(SKILL_GRIEF);
    }

    /** Loads this class, so every game rule above is registered. */
    public static void init() {}
}
