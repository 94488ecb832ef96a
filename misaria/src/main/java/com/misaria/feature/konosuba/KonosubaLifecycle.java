/*
 * Resets per-player Konosuba state on three events: death, logout and dimension change all run the
 * same routine. That routine first clears the player's fortune menus. Then, for each of eight
 * Konosuba skills found in the player's skill storage, it asks the registered skill to drop the
 * transient state held for that player.
 */
package com.misaria.feature.konosuba;

import com.misaria.feature.konosuba.menu.FortuneMenus;
import com.misaria.feature.konosuba.skill.AdventurerSkill;
import com.misaria.feature.konosuba.skill.ArchPriestSkill;
import com.misaria.feature.konosuba.skill.CrusaderSkill;
import com.misaria.feature.konosuba.skill.ExplosionGoddessSkill;
import com.misaria.feature.konosuba.skill.FortressGoddessSkill;
import com.misaria.feature.konosuba.skill.FortuneGodSkill;
import com.misaria.feature.konosuba.skill.WaterGoddessSkill;
import com.misaria.feature.konosuba.skill.WizardSkill;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.server.level.ServerPlayer;

/**
 * Clears transient Konosuba state when a player dies, logs out or changes dimension. Learned skills
 * are kept; only each skill's transient state and the fortune menus are cleared.
 */
public final class KonosubaLifecycle {
    /**
     * All three events share one reset, so a new kind of transient state only needs handling in
     * clearTransientState.
     */
    public static void onDeath(ServerPlayer player) {
        clearTransientState(player);
    }

    public static void onLogout(ServerPlayer player) {
        clearTransientState(player);
    }

    public static void onDimensionChange(ServerPlayer player) {
        clearTransientState(player);
    }

    /**
     * Skills the player hasn't learned are skipped because getSkill yields an empty Optional. The
     * held instance is passed with the player so the skill type can reset that instance's data.
     * Each cast assumes the registry entry is exactly the named skill class; any other type there
     * throws ClassCastException once a player holds it.
     */
    private static void clearTransientState(ServerPlayer player) {
        // Fortune menus are cleared whatever skills the player holds.
        FortuneMenus.clearForLifecycle(player);
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        skills.getSkill(MisariaSkills.ADVENTURER.get())
                .ifPresent(skill -> ((AdventurerSkill) MisariaSkills.ADVENTURER.get()).clearTransientState(skill, player));
        skills.getSkill(MisariaSkills.FORTUNE_GOD.get())
                .ifPresent(skill -> ((FortuneGodSkill) MisariaSkills.FORTUNE_GOD.get()).clearTransientState(skill, player));
        skills.getSkill(MisariaSkills.CRUSADER.get())
                .ifPresent(skill -> ((CrusaderSkill) MisariaSkills.CRUSADER.get()).clearTransientState(skill, player));
        skills.getSkill(MisariaSkills.FORTRESS_GODDESS.get())
                .ifPresent(skill -> ((FortressGoddessSkill) MisariaSkills.FORTRESS_GODDESS.get()).clearTransientState(skill, player));
        skills.getSkill(MisariaSkills.WIZARD.get())
                .ifPresent(skill -> ((WizardSkill) MisariaSkills.WIZARD.get()).clearTransientState(skill, player));
        skills.getSkill(MisariaSkills.EXPLOSION_GODDESS.get())
                .ifPresent(skill -> ((ExplosionGoddessSkill) MisariaSkills.EXPLOSION_GODDESS.get()).clearTransientState(skill, player));
        skills.getSkill(MisariaSkills.ARCH_PRIEST.get())
                .ifPresent(skill -> ((ArchPriestSkill) MisariaSkills.ARCH_PRIEST.get()).clearTransientState(skill, player));
        // A Konosuba skill with transient state that is not listed here keeps its state across
        // death, logout and dimension change.
        skills.getSkill(MisariaSkills.WATER_GODDESS.get())
                .ifPresent(skill -> ((WaterGoddessSkill) MisariaSkills.WATER_GODDESS.get()).clearTransientState(skill, player));
    }

    private KonosubaLifecycle() {
    }
}
