/*
 * Stops everything a living entity has running: every learned skill gets release calls for each
 * mode, toggled skills are switched off, Wizard skills cancel any explosion in progress, and
 * shared session and runtime state for the entity is then cleared. The return value counts only
 * the skills that were toggled off.
 */
package com.misaria.shared.ability;

import com.misaria.feature.gravity.magic.GravityBoulderMagic;
import com.misaria.feature.gravity.magic.GravityMagics;
import com.misaria.feature.konosuba.runtime.ExplosionRuntime;
import com.misaria.feature.konosuba.skill.WizardSkill;
import com.misaria.feature.mushoku.skill.OverchargeCastState;
import com.misaria.feature.time.magic.TimeMagicRuntime;
import com.misaria.feature.water.runtime.WaterStyleRuntime;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class AbilityInterruptionService {
    public static int interrupt(LivingEntity target) {
        int interrupted = 0;
        // The storage list is copied first, so callbacks that add or remove skills cannot break
        // the iteration.
        SkillStorage skills = SkillAPI.getSkillsFrom(target);
        for (ManasSkillInstance learned : new ArrayList<>(skills.getLearnedSkills())) {
            try {
                // Math.max(1, ...) still releases mode 0 for a skill reporting zero modes; a skill
                // with 3 modes gets releases for modes 0, 1 and 2, each with zero for the two
                // numeric arguments.
                for (int mode = 0; mode < Math.max(1, learned.getModes()); mode++) {
                    learned.onRelease(target, 0, 0, mode);
                }
                // Only this branch counts: with three learned skills of which one is toggled, the
                // method returns 1.
                if (learned.isToggled()) {
                    learned.onToggleOff(target);
                    learned.setToggled(false);
                    learned.markDirty();
                    interrupted++;
                }
                if (learned.getSkill() instanceof WizardSkill) {
                    ExplosionRuntime.cancel(learned, target);
                }
            } catch (RuntimeException ignored) {
                // a failing skill must not stop the remaining ones from being interrupted
            }
        }
        // Runs after the skill loop, even when a skill threw, and clears every session channel for
        // the entity's UUID.
        AbilitySessionRegistry.clearOwner(target.getUUID());
        WaterStyleRuntime.clear(target);
        OverchargeCastState.clearOwnerState(target);
        // Time and gravity state is kept per player, so these three are cleared only for server
        // players.
        if (target instanceof ServerPlayer player) {
            TimeMagicRuntime.clearPlayer(player);
            GravityMagics.clearOwner(player);
            GravityBoulderMagic.clearOwner(player);
        }
        return interrupted;
    }

    private AbilityInterruptionService() {
    }
}
