// Stand-in for ManasCore's mod class: installs its game-event listeners when the loader constructs it.
package io.github.manasmods.manascore;

import net.neoforged.fml.common.Mod;

@Mod("manascore")
public final class ManasCore {
    public ManasCore() {
        ManasCoreHooks.register();
    }
}
