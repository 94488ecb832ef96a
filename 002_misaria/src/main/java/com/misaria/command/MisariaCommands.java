/*
 * Registers the /misaria command tree and carries out skill evolution and ally management for the
 * calling player. Each evolution path pairs one or more precursor skills with an ultimate skill.
 * checkEvoConditions prints the path's requirement list, and confirmEvolution and forceEvolution
 * both run the same evolve routine, but the forced form skips the requirement check. Requirements
 * are rebuilt on every call from the player's skills, stored progress counters and live config
 * values, so nothing is cached between calls. Ally subcommands leave storage to the player data
 * helper and only format the replies.
 */
package com.misaria.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.misaria.config.MisariaConfig;
import com.misaria.data.MisariaPlayerData;
import com.misaria.registry.MisariaSkills;
import com.misaria.skill.DragonKingSkill;
import com.misaria.util.DemonicSoulExclusivity;
import com.misaria.util.EpQueries;
import com.misaria.util.SkillGrantService;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder for command registration and handlers; every handler returns 0 on failure and
 * a positive value on success.
 */
public final class MisariaCommands {
    /**
     * Private constructor so the class is never instantiated.
     */
    private MisariaCommands() {}

    /**
     * This builds /misaria with checkEvoConditions, confirmEvolution and forceEvolution, each
     * followed by a path id, plus the ally subcommands.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("misaria");
        LiteralArgumentBuilder<CommandSourceStack> progress = Commands.literal("checkEvoConditions");
        // The requires predicate reads the config flag each time Brigadier checks the node, so
        // toggling allowPlayerEvolution hides or shows the command without registering it again.
        LiteralArgumentBuilder<CommandSourceStack> confirm = Commands.literal("confirmEvolution")
                .requires(source -> MisariaConfig.VALUES.allowPlayerEvolution.get());
        // Math.max keeps the permission floor at 2 whatever the config says: a configured 0 still
        // demands level 2, while a configured 4 demands 4.
        LiteralArgumentBuilder<CommandSourceStack> force = Commands.literal("forceEvolution")
                .requires(source -> source.hasPermission(Math.max(2, MisariaConfig.VALUES.forceEvolutionPermissionLevel.get())));
        // Each lambda captures its own path record, so every subcommand literal is bound to
        // exactly one path. forceEvolution gets two forms: without an argument it targets the
        // executor, and with a target argument it targets the selected player.
        for (Path path : paths()) {
            progress.then(Commands.literal(path.id()).executes(context -> show(context.getSource(), path)));
            confirm.then(Commands.literal(path.id()).executes(context -> evolve(context.getSource(), path, false)));
            force.then(Commands.literal(path.id())
                    .executes(context -> evolve(context.getSource(), path, true))
                    .then(Commands.argument("target", EntityArgument.player())
                            .executes(context -> evolve(context.getSource(), path, true, EntityArgument.getPlayer(context, "target")))));
        }
        // remove takes a plain word instead of an entity selector, so matching the name against
        // the stored list is left entirely to removeAlly.
        LiteralArgumentBuilder<CommandSourceStack> ally = Commands.literal("ally")
                .then(Commands.literal("add")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> addAlly(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(context -> removeAlly(context.getSource(), StringArgumentType.getString(context, "player")))))
                .then(Commands.literal("list").executes(context -> listAllies(context.getSource())))
                .then(Commands.literal("clear").executes(context -> clearAllies(context.getSource())))
                .then(Commands.literal("allDamage").then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(context -> setAllyAllDamage(context.getSource(), BoolArgumentType.getBool(context, "enabled")))));
        // All four branches hang off the single root literal and are registered in one call.
        dispatcher.register(root.then(progress).then(confirm).then(force).then(ally));
    }

    /**
     * Checks run in a fixed order: caller must be a player, then no self-add, then no duplicate,
     * and only then the insert. Because self and duplicate cases are rejected first, a false
     * return from addAlly is reported as a full list.
     */
    private static int addAlly(CommandSourceStack source, ServerPlayer target) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        if (owner == target) {
            source.sendFailure(Component.literal("You cannot add yourself to your ally list."));
            return 0;
        }
        if (MisariaPlayerData.hasAlly(owner, target)) {
            source.sendFailure(Component.literal(target.getGameProfile().getName() + " is already on your ally list."));
            return 0;
        }
        if (!MisariaPlayerData.addAlly(owner, target)) {
            source.sendFailure(Component.literal("Your ally list is full (" + MisariaPlayerData.maxAllies() + ")."));
            return 0;
        }
        // The false broadcast flag keeps the confirmation out of operator chat; the target is told
        // separately below.
        source.sendSuccess(() -> Component.literal(target.getGameProfile().getName() + " was added to your ally list.")
                .withStyle(ChatFormatting.GREEN), false);
        target.sendSystemMessage(Component.literal(owner.getGameProfile().getName() + " now treats you as an ally.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * A false return from removeAlly is reported as the name not being on the list; the name is
     * echoed exactly as typed.
     */
    private static int removeAlly(CommandSourceStack source, String targetName) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        if (!MisariaPlayerData.removeAlly(owner, targetName)) {
            source.sendFailure(Component.literal(targetName + " is not on your ally list."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(targetName + " was removed from your ally list.")
                .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Returns the ally count as the command result, but an empty list still returns 1 so it counts
     * as success.
     */
    private static int listAllies(CommandSourceStack source) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        List<String> names = MisariaPlayerData.allyNames(owner);
        if (names.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Your ally list is empty."), false);
            return 1;
        }
        // With three allies and a cap of five this prints "Allies (3/5): a, b, c" and returns 3.
        source.sendSuccess(() -> Component.literal("Allies (" + names.size() + "/" + MisariaPlayerData.maxAllies() + "): ")
                .append(Component.literal(String.join(", ", names)).withStyle(ChatFormatting.AQUA)), false);
        return names.size();
    }

    /**
     * Returns 1 whatever was removed, including when the list was already empty and removed is 0.
     */
    private static int clearAllies(CommandSourceStack source) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        int removed = MisariaPlayerData.clearAllies(owner);
        source.sendSuccess(() -> Component.literal("Cleared " + removed + " player(s) from your ally list.")
                .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Stores the flag for the owner and reports the new state; setting the same value twice still
     * succeeds.
     */
    private static int setAllyAllDamage(CommandSourceStack source, boolean enabled) {
        ServerPlayer owner = player(source);
        if (owner == null) return 0;
        MisariaPlayerData.setProtectsAllDamage(owner, enabled);
        source.sendSuccess(() -> Component.literal("Ordinary attacks will " + (enabled ? "now" : "no longer")
                + " protect your allies.").withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Returns null after sending the failure message, so callers only need to return 0 on null
     * without reporting anything more.
     */
    private static ServerPlayer player(CommandSourceStack source) {
        try {
            return source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be used by a player."));
            return null;
        }
    }

    /**
     * Prints a header and one green or red line per requirement; it returns 1 even when
     * requirements are incomplete, because showing them is the whole job.
     */
    private static int show(CommandSourceStack source, Path path) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be used by a player."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(path.ultimate().getName().getString() + " evolution requirements")
                .withStyle(ChatFormatting.GOLD), false);
        for (Requirement requirement : requirements(path, player)) {
            source.sendSuccess(() -> Component.literal((requirement.met ? "[Complete] " : "[Incomplete] ")
                            + requirement.text)
                    .withStyle(requirement.met ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        }
        return 1;
    }

    /**
     * Resolves the executor as the target and hands off to the four-argument form.
     */
    private static int evolve(CommandSourceStack source, Path path, boolean forced) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be used by a player."));
            return 0;
        }
        return evolve(source, path, forced, player);
    }

    /**
     * Order matters: requirement check, Demonic Soul claim check, precursor check, grant of the
     * ultimate, claim transfer, and only then removal of the precursors. Precursors are forgotten
     * last so that a failed grant or transfer never leaves the player without both the old and new
     * skills.
     */
    private static int evolve(CommandSourceStack source, Path path, boolean forced, ServerPlayer player) {
        // forced skips only the requirement list; the exclusivity and created-precursor checks
        // below still apply to forced evolutions.
        if (!forced && requirements(path, player).stream().anyMatch(requirement -> !requirement.met)) {
            source.sendFailure(Component.literal("The evolution requirements are not complete. Use /misaria checkEvoConditions " + path.id()));
            return 0;
        }
        Skills skills = SkillAPI.getSkillsFrom(player);
        // This claim check runs before anything is granted, so a refusal here needs no rollback.
        if ("demonic_soul".equals(path.id()) && !DemonicSoulExclusivity.canClaim(player)) {
            source.sendFailure(Component.literal("Demonic Soul or Demon God is already possessed by another player while trulyUnique is enabled."));
            return 0;
        }
        // Only precursors the player actually holds are collected; missing ones drop out, so a
        // forced evolution with no precursor held yields an empty list and passes the next check.
        List<ManasSkillInstance> prerequisiteInstances = path.uniques().stream()
                .map(skill -> skills.getSkill(skill).orElse(null))
                .filter(Objects::nonNull)
                .toList();
        // Technique-created uniques may not evolve, except Demonic Soul
        boolean restrictedCreatedPrecursor = prerequisiteInstances.stream()
                .anyMatch(candidate -> SkillGrantService.isCreatedUnique(candidate)
                        && candidate.getSkill() != MisariaSkills.DEMONIC_SOUL.get());
        if (restrictedCreatedPrecursor) {
            source.sendFailure(Component.literal("Technique-created Unique skills cannot be used as evolution precursors."));
            return 0;
        }
        // Nothing has been changed yet when the grant fails, so returning is enough.
        if (!DragonKingSkill.forceGrantSkill(skills, player, path.ultimate())) {
            source.sendFailure(Component.literal("The ultimate skill could not be granted."));
            return 0;
        }
        // The claim is checked again at transfer time because it can change after canClaim; on
        // failure the just-granted ultimate is forgotten so the player keeps the old state.
        if ("demonic_soul".equals(path.id()) && !DemonicSoulExclusivity.transferToDemonGod(player)) {
            skills.forgetSkill(path.ultimate());
            source.sendFailure(Component.literal("The Demonic Soul ownership claim changed during evolution. No evolution was committed."));
            return 0;
        }
        for (ManasSkill unique : path.uniques()) skills.forgetSkill(unique);
        // Flags the player's skill storage as changed after the grant and removals.
        skills.markDirty();
        // Records that this path's evolution has happened for the player.
        MisariaPlayerData.setEvolutionNotified(player, path.id(), true);
        // subject is empty when the executor is the evolving player. An operator forcing the
        // evolution on Steve sees "Steve obtained X.", while self-evolution reads "X has been
        // obtained." The true broadcast flag also echoes it to operators.
        String subject = source.getEntity() == player ? "" : player.getGameProfile().getName() + " obtained ";
        source.sendSuccess(() -> Component.literal(subject + path.ultimate().getName().getString() + (subject.isEmpty() ? " has been obtained." : "."))
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /**
     * True only when every requirement holds; an unknown path id yields the single unmet default
     * entry, so it returns false.
     */
    public static boolean requirementsMet(Path path, ServerPlayer player) {
        return requirements(path, player).stream().allMatch(Requirement::met);
    }

    /**
     * Builds each path's list with mastery first, then maximum EP, then progress counters compared
     * against config thresholds. Counters come from the player data helper by key, so a key is
     * shared between paths that name it.
     */
    private static List<Requirement> requirements(Path path, ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        MisariaConfig.Values config = MisariaConfig.VALUES;
        return switch (path.id()) {
            case "quagmire" -> List.of(
                    mastered(skills, player, MisariaSkills.QUAGMIRE.get(), config.quagmireEvolution.requireMastery.get()),
                    ep(player, config.quagmireEvolution.ep.get()),
                    count("Mastered magic", MisariaPlayerData.masteredSpells(player), config.quagmireEvolution.requirementA.get()));
            case "dragon_king" -> List.of(
                    mastered(skills, player, MisariaSkills.DRAGON_KING.get(), config.dragonKingEvolution.requireMastery.get()),
                    ep(player, config.dragonKingEvolution.ep.get()),
                    count("Hostile enemies defeated", MisariaPlayerData.dragonKingKills(player), config.dragonKingEvolution.requirementA.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "dragon_bosses"), config.dragonKingEvolution.requirementB.get()));
            case "manipulator" -> List.of(
                    mastered(skills, player, MisariaSkills.MANIPULATOR.get(), config.manipulatorEvolution.requireMastery.get()),
                    ep(player, config.manipulatorEvolution.ep.get()),
                    count("Targets named or subjugated", MisariaPlayerData.manipulationTames(player), config.manipulatorEvolution.requirementA.get()),
                    count("Powerful targets subjugated", MisariaPlayerData.progress(player, "manipulator_powerful_targets"), config.manipulatorEvolution.requirementB.get()));
            case "trickster" -> List.of(
                    mastered(skills, player, MisariaSkills.TRICKSTER.get(), config.tricksterEvolution.requireMastery.get()),
                    ep(player, config.tricksterEvolution.ep.get()),
                    count("Hostile enemies defeated while Trickster was owned", MisariaPlayerData.progress(player, "trickster_victories"), config.tricksterEvolution.requirementA.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "north_bosses"), config.tricksterEvolution.requirementB.get()));
            case "fencer" -> List.of(
                    mastered(skills, player, MisariaSkills.FENCER.get(), config.fencerEvolution.requireMastery.get()),
                    ep(player, config.fencerEvolution.ep.get()),
                    count("Enemies defeated with a sword", MisariaPlayerData.progress(player, "fencer_sword_kills"), config.fencerEvolution.requirementA.get()),
                    count("Bosses defeated with a sword", MisariaPlayerData.progress(player, "fencer_sword_bosses"), config.fencerEvolution.requirementB.get()));
            case "undead" -> List.of(
                    mastered(skills, player, MisariaSkills.UNDEAD.get(), config.undeadEvolution.requireMastery.get()),
                    ep(player, config.undeadEvolution.ep.get()),
                    count("Undetected enemies defeated", MisariaPlayerData.progress(player, "undead_undetected_kills"), config.undeadEvolution.requirementA.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "death_bosses"), config.undeadEvolution.requirementB.get()));
            case "golden_shell" -> List.of(
                    mastered(skills, player, MisariaSkills.GOLDEN_SHELL.get(), config.goldenShellEvolution.requireMastery.get()),
                    ep(player, config.goldenShellEvolution.ep.get()),
                    amount("Physical damage endured or nullified", MisariaPlayerData.progressAmount(player, "physical_damage_survived"), config.goldenShellEvolution.requirementA.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "fighting_bosses"), config.goldenShellEvolution.requirementB.get()));
            case "originator" -> List.of(
                    mastered(skills, player, MisariaSkills.ORIGINATOR.get(), config.originatorEvolution.requireMastery.get()),
                    ep(player, config.originatorEvolution.ep.get()),
                    count("Techniques copied", MisariaPlayerData.progress(player, "originator_copied"), config.originatorEvolution.requirementA.get()),
                    count("Mastered skills", MisariaPlayerData.masteredNonMagicSkills(player), config.originatorEvolution.requirementB.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "originator_bosses"), config.originatorEvolution.requirementC.get()));
            case "demonic_soul" -> List.of(
                    mastered(skills, player, MisariaSkills.DEMONIC_SOUL.get(), config.demonicSoulEvolution.requireMastery.get()),
                    ep(player, config.demonicSoulEvolution.ep.get()),
                    count("Hostile enemies defeated", MisariaPlayerData.progress(player, "demonic_hostile_kills"), config.demonicSoulEvolution.requirementA.get()),
                    count("Bosses defeated during Demon Transform", MisariaPlayerData.progress(player, "demonic_bosses"), config.demonicSoulEvolution.requirementC.get()));
            // Laplace needs mastery of both its precursor skills, both gated by the one
            // requireMastery flag. Its created-technique and disassembled-formula thresholds come
            // from standalone config values, not from the path's requirement slots.
            case "laplace" -> List.of(
                    mastered(skills, player, MisariaSkills.TECHNIQUE_GOD.get(), config.laplaceEvolution.requireMastery.get()),
                    mastered(skills, player, MisariaSkills.DEMON_GOD.get(), config.laplaceEvolution.requireMastery.get()),
                    ep(player, config.laplaceEvolution.ep.get()),
                    count("Mastered magic", MisariaPlayerData.masteredSpells(player), config.laplaceEvolution.requirementA.get()),
                    count("Mastered skills", MisariaPlayerData.masteredNonMagicSkills(player), config.laplaceEvolution.requirementB.get()),
                    count("Techniques permanently created", MisariaPlayerData.progress(player, "created_techniques"), config.laplaceCreatedTechniques.get()),
                    count("Magical formulas disassembled", MisariaPlayerData.progress(player, "demonic_disassembled"), config.laplaceCreatedMagic.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "magic_god_bosses"), config.laplaceEvolution.requirementC.get()));
            // The unmet default keeps an unknown id from ever passing the check or being evolved
            // without force.
            default -> List.of(new Requirement(false, "Unknown evolution path"));
        };
    }

    /**
     * Compares against the whole-number maximum EP. For example, a maximum of 12000 with 10000
     * required is met and prints "Maximum Existence Points: 12000/10000".
     */
    private static Requirement ep(ServerPlayer player, long required) {
        long maximum = EpQueries.maximumWhole(player);
        return new Requirement(maximum >= required, "Maximum Existence Points: " + maximum + "/" + required);
    }

    /**
     * The comparison is inclusive, so 5 of 5 is met.
     */
    private static Requirement count(String label, int current, int required) {
        return new Requirement(current >= required, label + ": " + current + "/" + required);
    }

    /**
     * The comparison uses the exact doubles but the text truncates both. For example, 999.7
     * against 1000 prints "999/1000" and is unmet, while 1000.0 prints "1000/1000" and is met.
     */
    private static Requirement amount(String label, double current, double required) {
        return new Requirement(current >= required, label + ": " + (long) current + "/" + (long) required);
    }

    /**
     * When mastery is disabled by config the entry is met automatically and says so. Otherwise it
     * is met only if the player holds the skill, the instance is not technique-created (Demonic
     * Soul is exempt), and the instance reports mastered; an absent skill gives false.
     */
    private static Requirement mastered(Skills skills, ServerPlayer player, ManasSkill skill, boolean required) {
        if (!required) {
            return new Requirement(true, skill.getName().getString() + " mastery disabled by server config");
        }
        return new Requirement(skills.getSkill(skill)
                .map(instance -> (!SkillGrantService.isCreatedUnique(instance)
                        || skill == MisariaSkills.DEMONIC_SOUL.get())
                        && instance.isMastered(player))
                .orElse(false), "Master " + skill.getName().getString());
    }

    /**
     * Built fresh on each call from registry lookups; the list order sets the order subcommands
     * are added in. The laplace path consumes the ultimates of the originator and demonic_soul
     * paths, so it can only follow those two evolutions.
     */
    public static List<Path> paths() {
        return List.of(
                new Path("quagmire", List.of(MisariaSkills.QUAGMIRE.get()), MisariaSkills.EDUCATION_GOD.get()),
                new Path("dragon_king", List.of(MisariaSkills.DRAGON_KING.get()), MisariaSkills.DRAGON_GOD.get()),
                new Path("manipulator", List.of(MisariaSkills.MANIPULATOR.get()), MisariaSkills.MAN_GOD.get()),
                new Path("trickster", List.of(MisariaSkills.TRICKSTER.get()), MisariaSkills.NORTH_GOD.get()),
                new Path("fencer", List.of(MisariaSkills.FENCER.get()), MisariaSkills.SWORD_GOD.get()),
                new Path("undead", List.of(MisariaSkills.UNDEAD.get()), MisariaSkills.DEATH_GOD.get()),
                new Path("golden_shell", List.of(MisariaSkills.GOLDEN_SHELL.get()), MisariaSkills.FIGHTING_GOD.get()),
                new Path("originator", List.of(MisariaSkills.ORIGINATOR.get()), MisariaSkills.TECHNIQUE_GOD.get()),
                new Path("demonic_soul", List.of(MisariaSkills.DEMONIC_SOUL.get()), MisariaSkills.DEMON_GOD.get()),
                new Path("laplace", List.of(MisariaSkills.TECHNIQUE_GOD.get(), MisariaSkills.DEMON_GOD.get()), MisariaSkills.LAPLACE.get()));
    }

    /**
     * id is both the subcommand literal and the switch key in requirements; uniques are forgotten
     * on a successful evolution and ultimate is the skill granted.
     */
    public record Path(String id, List<ManasSkill> uniques, ManasSkill ultimate) {}
    /**
     * One displayed requirement line: met decides its color and prefix, and text carries the label
     * and progress.
     */
    private record Requirement(boolean met, String text) {}
}
