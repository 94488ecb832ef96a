/*
 * Decides whether a player may create a technique from a candidate skill while holding a carrier
 * skill. canCreate first rejects, in order: nulls, the carrier itself, skills the player owns or
 * whose paired successor it owns, tagged or specially excluded skills, and magic or battlewill. It
 * then admits resistances, common, extra and intrinsic skills, and unique skills only under the
 * plunder flag. The two private helpers hold hard-coded skill pairings that canCreate consults.
 */
package com.misaria.shared.progression;

import com.misaria.registry.MisariaSkills;
import com.misaria.registry.MisariaTags;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public final class TechniqueCreationPolicy {
    /**
     * Any Skill whose type is none of the four named below, and any non-Skill that is not a
     * resistance, yields false.
     */
    public static boolean canCreate(ServerPlayer player, ManasSkillInstance carrier, ManasSkill candidate, boolean plunderAllowed) {
        if (candidate == null || candidate == carrier.getSkill()) return false;
        Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(player).getSkill(candidate);
        // A candidate the player already owns is refused, and so is a paired candidate whose
        // successor the player holds.
        if (existing.isPresent() || ownsSuccessor(player, candidate)) return false;

        // The tag checks need an instance, so a default one is built only for testing and then
        // dropped.
        ManasSkillInstance probe = candidate.createDefaultInstance();
        if (probe.is(MisariaTags.EVOLUTION_PRECURSORS) || probe.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        if (candidate == MisariaSkills.ORIGINATOR.get()) return false;
        // Magic and battlewill are refused before any category check, whatever their type.
        if (candidate instanceof io.github.manasmods.tensura.ability.magic.Magic
        || (Object) candidate instanceof Battlewill) return false;

        // Resistances pass regardless of type or of the plunder flag.
        if ((Object) candidate instanceof ResistSkill) return true;
        if (!(candidate instanceof Skill foreign)) return false;
        if (foreign.getType() == Skill.SkillType.COMMON || foreign.getType() == Skill.SkillType.EXTRA || foreign.getType() == Skill.SkillType.INTRINSIC) return true;
        // Example: a unique candidate with plunderAllowed false is refused; with it true, it
        // passes unless it is one of the paired predecessors, with DEMONIC_SOUL exempt from that
        // test.
        return foreign.getType() == Skill.SkillType.UNIQUE && plunderAllowed &&
                (candidate == MisariaSkills.DEMONIC_SOUL.get() || !isKnownPredecessor(candidate));
    }

    /**
     * Lists the candidates that have a successor in ownsSuccessor; a unique skill among them is
     * refused.
     */
    private static boolean isKnownPredecessor(ManasSkill candidate) {
        return candidate == MisariaSkills.QUAGMIRE.get() || candidate == MisariaSkills.DRAGON_KING.get()
            || candidate == MisariaSkills.MANIPULATOR.get() || candidate == MisariaSkills.TRICKSTER.get()
            || candidate == MisariaSkills.FENCER.get() || candidate == MisariaSkills.UNDEAD.get()
            || candidate == MisariaSkills.GOLDEN_SHELL.get() || candidate == MisariaSkills.ORIGINATOR.get();
    }

    /**
     * Maps each paired candidate to one successor and reports whether the player owns it; an
     * unpaired candidate gives false.
     */
    private static boolean ownsSuccessor(ServerPlayer player, ManasSkill candidate) {
        var successor = (ManasSkill) null;
        if (candidate == MisariaSkills.QUAGMIRE.get()) successor = MisariaSkills.EDUCATION_GOD.get();
        else if (candidate == MisariaSkills.DRAGON_KING.get()) successor = MisariaSkills.DRAGON_GOD.get();
        else if (candidate == MisariaSkills.MANIPULATOR.get()) successor = MisariaSkills.MAN_GOD.get();
        else if (candidate == MisariaSkills.TRICKSTER.get()) successor = MisariaSkills.NORTH_GOD.get();
        else if (candidate == MisariaSkills.FENCER.get()) successor = MisariaSkills.SWORD_GOD.get();
        else if (candidate == MisariaSkills.UNDEAD.get()) successor = MisariaSkills.DEATH_GOD.get();
        else if (candidate == MisariaSkills.GOLDEN_SHELL.get()) successor = MisariaSkills.FIGHTING_GOD.get();
        else if (candidate == MisariaSkills.ORIGINATOR.get()) successor = MisariaSkills.TECHNIQUE_GOD.get();
        else if (candidate == MisariaSkills.DEMONIC_SOUL.get()) successor = MisariaSkills.DEMON_GOD.get();
        // Owning LAPLACE also counts as owning the successor for every paired candidate, unless
        // the successor is LAPLACE itself.
        return successor != null && (SkillAPI.getSkillsFrom(player).getSkill(successor).isPresent()
        || successor != MisariaSkills.LAPLACE.get() && SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.LAPLACE.get()).isPresent());
    }

    private TechniqueCreationPolicy() {}
}
