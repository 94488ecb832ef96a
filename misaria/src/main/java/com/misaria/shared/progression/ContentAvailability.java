/*
 * Static checks that other progression code consults before a skill counts or may be used.
 * isAvailable and the private-content checks return fixed answers, canUse ties use to operator
 * status, and isUpdateTwoUnique matches a skill against four registered skills.
 */
package com.misaria.shared.progression;

import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ContentAvailability {
    public static boolean isAvailable(ManasSkill skill, LivingEntity player) {
        return true;
    }

    public static boolean isPrivateContent(ManasSkill skill) {
        return false;
    }

    public static boolean isPrivateContent(ResourceLocation id) {
        return false;
    }

    public static boolean isPrivateLineage(String lineage) {
        return false;
    }

    /**
     * Passes only for a ServerPlayer with a non-null server whose game profile is on that server's
     * operator list; any other entity gets false.
     */
    public static boolean canUse(LivingEntity player) {
        return player instanceof ServerPlayer serverPlayer
                && serverPlayer.getServer() != null
                && serverPlayer.getServer().getPlayerList().isOp(serverPlayer.getGameProfile());
    }

    /**
     * Reference comparison with each registry entry's current value, so only those exact
     * registered instances match.
     */
    public static boolean isUpdateTwoUnique(ManasSkill skill) {
        return skill == MisariaSkills.ADVENTURER.get()
                || skill == MisariaSkills.ARCH_PRIEST.get()
                || skill == MisariaSkills.WIZARD.get()
                || skill == MisariaSkills.CRUSADER.get();
    }

    public static void enforcePlayer(ServerPlayer player) {
    }

    private ContentAvailability() {
    }
}
