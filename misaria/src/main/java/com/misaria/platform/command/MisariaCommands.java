/*
 * Builds the /misaria Brigadier tree: a config reload, plus three parallel subtrees
 * (checkEvoConditions, confirmEvolution, forceEvolution) that each get one literal per entry of
 * paths(). show prints every requirement from requirements() as met or unmet. evolve runs a fixed
 * chain of checks, grants the path's ultimate through DragonKingSkill.forceGrantSkill, rolls back
 * on failure, and only then forgets the precursor uniques. Requirement lists are rebuilt from live
 * config and player progress on every call, so this class caches no state. requirementsMet runs
 * the same check for callers outside the command tree.
 */
package com.misaria.platform.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.mushoku.skill.DragonKingSkill;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.platform.config.ConfigReload;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the /misaria command tree together with the evolution-requirement checks for each lineage.
 */
public final class MisariaCommands {
    /**
     * Brigadier evaluates each requires predicate whenever a source parses or gets suggestions, so
     * gates that read config (allowPlayerEvolution, forceEvolutionPermissionLevel) follow a reload
     * without registering the tree again.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("misaria");
        // Needs permission level 2. The command result is the number of files reloaded. Any
        // RuntimeException thrown by the reload is reported with its message and yields 0, so a
        // bad config file fails the command instead of escaping the dispatcher.
        root.then(Commands.literal("reload").requires(source -> source.hasPermission(2)).executes(context -> {
            try {
                int reloaded = ConfigReload.reload();
                context.getSource().sendSuccess(() -> Component.literal("Reloaded " + reloaded + " MisaRia config files."), true);
                return reloaded;
            } catch (final RuntimeException exception) {
                context.getSource().sendFailure(Component.literal(exception.getMessage()));
                return 0;
            }
        }));

        LiteralArgumentBuilder<CommandSourceStack> checkEvoConditions = Commands.literal("checkEvoConditions");
        // Visible only while allowPlayerEvolution is true. It has no permission check, so any
        // player can self-evolve once all requirements are met.
        final LiteralArgumentBuilder<CommandSourceStack> confirm = Commands.literal("confirmEvolution")
                .requires(source -> MisariaConfig.VALUES.allowPlayerEvolution.get());
        // The level never drops below 2. A configured 0 still needs 2, while a configured 4 needs
        // 4.
        LiteralArgumentBuilder<CommandSourceStack> forceEvolution = Commands.literal("forceEvolution")
                .requires(source -> source.hasPermission(Math.max(2, MisariaConfig.VALUES.forceEvolutionPermissionLevel.get())));

        // Every path adds the same literal under all three subtrees. Each literal is also hidden
        // from sources whose entity fails availableTo. A console source has a null entity, so it
        // sees only non-private paths.
        for (Path path : paths()) {
            // Command arguments are the lineage ids: quagmire, laplace, water_saint, et cetera.
            final String argument = path.commandArgument();
            checkEvoConditions.then(Commands.literal(argument)
                    .requires(source -> path.availableTo(source.getEntity()))
                    .executes(context -> show(context.getSource(), path)));
            confirm.then(Commands.literal(argument)
                    .requires(source -> path.availableTo(source.getEntity()))
                    .executes(context -> evolve(context.getSource(), path, false)));
            // The bare literal forces evolution on the executing player. The optional target
            // argument forces it on another player. The literal's requires checks the sender, and
            // evolve separately checks the target with availableTo.
            LiteralArgumentBuilder<CommandSourceStack> forced = Commands.literal(argument)
                    .requires(source -> path.availableTo(source.getEntity()))
                    .executes(context -> evolve(context.getSource(), path, true))
                    .then(Commands.argument("target", EntityArgument.player())
                            .executes(context -> evolve(context.getSource(), path, true, EntityArgument.getPlayer(context, "target"))));
            // Brigadier's then(builder) builds the child immediately. The forced literal must
            // therefore be complete, including its target argument, before it is attached here.
            forceEvolution.then(forced);
        }
        // These three subtrees are attached only after the loop because then() snapshots the
        // builder at call time. Attaching them earlier would register them without their path
        // literals.
        root.then(checkEvoConditions);
        root.then(confirm);
        root.then(forceEvolution);
        root.then(AllyCommands.command());
        // Ally, developer water and water-arts subtrees hang off the same root, so everything
        // registers under one /misaria node.
        dispatcher.register(root.then(DeveloperWaterCommands.command())
                .then(DeveloperWaterCommands.waterCommand())
                .then(WaterArtsCommands.command()));
    }

    /**
     * Only a player can inspect their own conditions. For a player it prints a gold title naming
     * the precursor, then one green or red line per requirement, and returns 1 whether or not the
     * requirements are met.
     */
    private static int show(CommandSourceStack source, Path path) {
        final ServerPlayer player;
        // getPlayerOrException throws for non-player sources such as the console or a command
        // block; that case is turned into the player_only failure.
        try { player = source.getPlayerOrException(); } catch (Exception exception) {
            source.sendFailure(Component.translatable("command.misaria.player_only"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("command.misaria.evolution.title", path.precursorName())
                .withStyle(ChatFormatting.GOLD), false);
        for (Requirement requirement : requirements(path, player)) {
            source.sendSuccess(() -> Component.translatable(requirement.met() ? "command.misaria.evolution.complete" : "command.misaria.evolution.incomplete", requirement.text())
                    .withStyle(requirement.met() ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        }
        return 1;
    }

    /**
     * Resolves the executing player and delegates. Used by confirmEvolution (force false) and by
     * the untargeted forceEvolution literal (force true).
     */
    private static int evolve(CommandSourceStack source, Path path, boolean force) {
        final ServerPlayer player;
        try { player = source.getPlayerOrException(); } catch (Exception exception) {
            source.sendFailure(Component.translatable("command.misaria.player_only"));
            return 0;
        }
        return evolve(source, path, force, player);
    }

    /**
     * Checks run in this order: availability, requirements (skipped when forced), ultimate already
     * owned, demonic_soul exclusivity, and created-unique precursors. Only after all of them does
     * the grant happen. Every failure before the grant returns 0 without touching skills or player
     * data.
     */
    private static int evolve(CommandSourceStack source, Path path, boolean force, ServerPlayer player) {
        if (!path.availableTo(player)) {
            source.sendFailure(Component.translatable("command.misaria.evolution.unavailable"));
            return 0;
        }
        // force only bypasses the requirement list. Availability, ownership, exclusivity and
        // created-precursor checks still apply to forced evolutions.
        if (!force && requirements(path, player).stream().anyMatch(requirement -> !requirement.met())) {
            source.sendFailure(Component.translatable("command.misaria.evolution.requirements_missing", path.commandArgument()));
            return 0;
        }

        Skills skills = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player);
        // Owning the ultimate already stops the command, so repeating it can never grant the
        // ultimate twice or strip the uniques again.
        if (skills.getSkill(path.ultimate()).isPresent()) {
            source.sendFailure(Component.translatable("command.misaria.evolution.already_owned", player.getGameProfile().getName(), path.ultimate().getName()));
            return 0;
        }
        // canClaim is checked before the grant. transferToDemonGod below is checked again after
        // it, and that second check undoes the grant if it fails.
        if ("demonic_soul".equals(path.lineageId()) && !com.misaria.shared.progression.DemonicSoulExclusivity.canClaim(player)) {
            source.sendFailure(Component.translatable("command.misaria.evolution.unique_claimed"));
            return 0;
        }
        // Collects the precursor instances the player actually owns and drops missing ones. For
        // laplace this holds up to two instances, TECHNIQUE_GOD and DEMON_GOD.
        final java.util.List<ManasSkillInstance> prerequisiteInstances = path.uniques().stream()
                .map(skill -> skills.getSkill(skill).orElse(null)).filter(java.util.Objects::nonNull).toList();
        // Precursors that are created uniques block evolution, except DEMONIC_SOUL, which is
        // allowed even when created. This mirrors the exception in mastered().
        boolean restrictedCreatedPrecursor = prerequisiteInstances.stream().anyMatch(candidate ->
                com.misaria.shared.progression.SkillGrantService.isCreatedUnique(candidate)
                        && candidate.getSkill() != com.misaria.registry.MisariaSkills.DEMONIC_SOUL.get());
        if (restrictedCreatedPrecursor) {
            source.sendFailure(Component.translatable("command.misaria.evolution.created_precursor"));
            return 0;
        }
        // Water-style evolution state is opened before the grant and cancelled if the grant fails,
        // so a failed grant leaves no half-started evolution behind.
        if ("water_saint".equals(path.lineageId())) WaterStyleData.beginEvolution(player);
        if (!DragonKingSkill.forceGrantSkill(skills, player, path.ultimate())) {
            if ("water_saint".equals(path.lineageId())) WaterStyleData.cancelEvolution(player);
            source.sendFailure(Component.translatable("command.misaria.evolution.grant_failed"));
            return 0;
        }
        // If the exclusive claim changes between canClaim and this point, the newly granted
        // ultimate is forgotten. The precursor uniques have not been removed yet, so the player
        // ends up as before.
        if ("demonic_soul".equals(path.lineageId())
                && !com.misaria.shared.progression.DemonicSoulExclusivity.transferToDemonGod(player)) {
            skills.forgetSkill(path.ultimate());
            source.sendFailure(Component.translatable("command.misaria.evolution.claim_changed"));
            return 0;
        }
        // Precursors are removed only after every step has succeeded. markDirty follows so the
        // changed skill set is persisted or synced.
        for (ManasSkill unique : path.uniques()) skills.forgetSkill(unique);
        skills.markDirty();
        // Records that this lineage's evolution was completed, so a later evolution notice for it
        // can be suppressed.
        MisariaPlayerData.setEvolutionNotified(player, path.lineageId(), true);
        // Comparing the sender with the target picks the message. Self-evolution passes just the
        // skill name, while evolving another player passes the player's name first. In both cases
        // the message is broadcast to admins.
        final boolean self = source.getEntity() == player;
        source.sendSuccess(() -> Component.translatable(self
                ? "command.misaria.evolution.obtained.self"
                : "command.misaria.evolution.obtained.other", self
                ? new Object[]{path.ultimate().getName()}
                : new Object[]{player.getGameProfile().getName(), path.ultimate().getName()}).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /**
     * Public form of the requirement check. An unknown lineage yields the single unmet default
     * entry, so it returns false.
     */
    public static boolean requirementsMet(Path path, ServerPlayer player) {
        return requirements(path, player).stream().allMatch(Requirement::met);
    }

    /**
     * Each case builds a fixed list for its lineage, normally: precursor mastery, the maximum EP
     * threshold, then progress counters with thresholds read from config at call time. The list
     * order is the display order in show.
     */
    private static List<Requirement> requirements(Path path, ServerPlayer player) {
        Skills skills = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player);
        MisariaConfig.Values config = MisariaConfig.VALUES;
        return switch (path.lineageId()) {
            case "quagmire" -> List.of(mastered(skills, player, MisariaSkills.QUAGMIRE.get(), config.quagmireEvolution.requireMastery.get()),
                    ep(player, config.quagmireEvolution.ep.get()), count("Mastered magic", MisariaPlayerData.masteredSpells(player), config.quagmireEvolution.requirementA.get()));
            case "dragon_king" -> List.of(mastered(skills, player, MisariaSkills.DRAGON_KING.get(), config.dragonKingEvolution.requireMastery.get()),
                    ep(player, config.dragonKingEvolution.ep.get()), count("Hostile enemies defeated", MisariaPlayerData.dragonKingKills(player), config.dragonKingEvolution.requirementA.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "dragon_bosses"), config.dragonKingEvolution.requirementB.get()));
            case "manipulator" -> List.of(mastered(skills, player, MisariaSkills.MANIPULATOR.get(), config.manipulatorEvolution.requireMastery.get()),
                    ep(player, config.manipulatorEvolution.ep.get()),
                    count("Targets named or subjugated", MisariaPlayerData.manipulationTames(player), config.manipulatorEvolution.requirementA.get()),
                    count("Powerful targets subjugated", MisariaPlayerData.progress(player, "manipulator_powerful_targets"), config.manipulatorEvolution.requirementB.get()));
            case "trickster" -> List.of(mastered(skills, player, MisariaSkills.TRICKSTER.get(), config.tricksterEvolution.requireMastery.get()),
                    ep(player, config.tricksterEvolution.ep.get()),
                    count("Hostile enemies defeated while Trickster was owned", MisariaPlayerData.progress(player, "trickster_victories"), config.tricksterEvolution.requirementA.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "north_bosses"), config.tricksterEvolution.requirementB.get()));
            case "fencer" -> List.of(mastered(skills, player, MisariaSkills.FENCER.get(), config.fencerEvolution.requireMastery.get()),
                    ep(player, config.fencerEvolution.ep.get()),
                    count("Enemies defeated with a sword", MisariaPlayerData.progress(player, "fencer_sword_kills"), config.fencerEvolution.requirementA.get()),
                    count("Bosses defeated with a sword", MisariaPlayerData.progress(player, "fencer_sword_bosses"), config.fencerEvolution.requirementB.get()));
            case "undead" -> List.of(mastered(skills, player, MisariaSkills.UNDEAD.get(), config.undeadEvolution.requireMastery.get()),
                    ep(player, config.undeadEvolution.ep.get()),
                    count("Undetected enemies defeated", MisariaPlayerData.progress(player, "undead_undetected_kills"), config.undeadEvolution.requirementA.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "death_bosses"), config.undeadEvolution.requirementB.get()));
            case "golden_shell" -> List.of(mastered(skills, player, MisariaSkills.GOLDEN_SHELL.get(), config.goldenShellEvolution.requireMastery.get()),
                    ep(player, config.goldenShellEvolution.ep.get()),
                    amount("Physical damage endured or nullified", MisariaPlayerData.progressAmount(player, "physical_damage_survived"), config.goldenShellEvolution.requirementA.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "fighting_bosses"), config.goldenShellEvolution.requirementB.get()));
            case "originator" -> List.of(mastered(skills, player, MisariaSkills.ORIGINATOR.get(), config.originatorEvolution.requireMastery.get()),
                    ep(player, config.originatorEvolution.ep.get()),
                    count("Techniques copied", MisariaPlayerData.progress(player, "originator_copied"), config.originatorEvolution.requirementA.get()),
                    count("Mastered skills", MisariaPlayerData.masteredNonMagicSkills(player), config.originatorEvolution.requirementB.get()),
                    count("Bosses defeated", MisariaPlayerData.progress(player, "originator_bosses"), config.originatorEvolution.requirementC.get()));
            // demonic_soul uses the config's requirementA and requirementC thresholds for its two
            // counters.
            case "demonic_soul" -> List.of(mastered(skills, player, MisariaSkills.DEMONIC_SOUL.get(), config.demonicSoulEvolution.requireMastery.get()),
                    ep(player, config.demonicSoulEvolution.ep.get()),
                    count("Hostile enemies defeated", MisariaPlayerData.progress(player, "demonic_hostile_kills"), config.demonicSoulEvolution.requirementA.get()),
                    count("Bosses defeated during Demon Transform", MisariaPlayerData.progress(player, "demonic_bosses"), config.demonicSoulEvolution.requirementC.get()));
            // laplace checks mastery of both of its precursor gods, each controlled by the single
            // laplaceEvolution.requireMastery flag. Its created-techniques and disassembled-magic
            // thresholds are top-level config values, not fields of laplaceEvolution.
            case "laplace" -> List.of(mastered(skills, player, MisariaSkills.TECHNIQUE_GOD.get(), config.laplaceEvolution.requireMastery.get()),
                mastered(skills, player, MisariaSkills.DEMON_GOD.get(), config.laplaceEvolution.requireMastery.get()),
                ep(player, config.laplaceEvolution.ep.get()),
                count("Mastered magic", MisariaPlayerData.masteredSpells(player), config.laplaceEvolution.requirementA.get()),
                count("Mastered skills", MisariaPlayerData.masteredNonMagicSkills(player), config.laplaceEvolution.requirementB.get()),
                count("Techniques permanently created", MisariaPlayerData.progress(player, "created_techniques"), config.laplaceCreatedTechniques.get()),
                count("Magical formulas disassembled", MisariaPlayerData.progress(player, "demonic_disassembled"), config.laplaceCreatedMagic.get()),
                count("Bosses defeated", MisariaPlayerData.progress(player, "magic_god_bosses"), config.laplaceEvolution.requirementC.get()));
            // The Konosuba paths share one builder that adds mastery, EP and three counters, and a
            // fourth counter only when its threshold is positive.
            case "adventurer" -> updateTwoRequirements(skills, player, MisariaSkills.ADVENTURER.get(), com.misaria.platform.config.KonosubaConfig.VALUES.evolution.adventurer,
                    "Skills stolen", KonosubaData.count(player, "skill_thefts"),
                    "Total successful thefts", KonosubaData.count(player, "total_thefts"),
                    "Enemies defeated from behind", KonosubaData.count(player, "rear_kills"),
                    "Bosses defeated", KonosubaData.count(player, "adventurer_bosses"));
            case "arch_priest" -> List.of(mastered(skills, player, MisariaSkills.ARCH_PRIEST.get(), com.misaria.platform.config.KonosubaConfig.VALUES.evolution.priest.requireMastery.get()),
                    ep(player, com.misaria.platform.config.KonosubaConfig.VALUES.evolution.priest.maximumEp.get()),
                    count("Undead purified", KonosubaData.count(player, "priest_purifications"), com.misaria.platform.config.KonosubaConfig.VALUES.evolution.priest.a.get()),
                    count("Souls resurrected", KonosubaData.count(player, "priest_resurrections"), com.misaria.platform.config.KonosubaConfig.VALUES.evolution.priest.b.get()),
                    count("Daemons defeated", KonosubaData.count(player, "priest_daemons"), com.misaria.platform.config.KonosubaConfig.VALUES.evolution.priest.c.get()),
                    count("Arch Daemons defeated", KonosubaData.count(player, "priest_arch_daemons"), com.misaria.platform.config.KonosubaConfig.VALUES.evolution.priest.d.get()),
                    count("Current subordinates", com.misaria.feature.konosuba.FaithSubordinateCensus.count(player), com.misaria.platform.config.KonosubaConfig.VALUES.evolution.priestSubordinates.get()));
            // The magicules total is clamped before the int cast, so 3,000,000,000 becomes
            // 2,147,483,647 instead of wrapping negative. The empty fourth slot is shown only if
            // the wizard d threshold is positive.
            case "wizard" -> updateTwoRequirements(skills, player, MisariaSkills.WIZARD.get(), com.misaria.platform.config.KonosubaConfig.VALUES.evolution.wizard,
                    "Enemies defeated by Explosion", KonosubaData.count(player, "explosion_kills"),
                    "Bosses defeated by Explosion", KonosubaData.count(player, "explosion_bosses"),
                    "Magicules spent on Explosion", (int) Math.min(Integer.MAX_VALUE, KonosubaData.amount(player, "explosion_magicules")),
                    "", 0L);
            // Raw damage is clamped to Integer.MAX_VALUE the same way as explosion magicules,
            // keeping large totals from turning negative.
            case "crusader" -> updateTwoRequirements(skills, player, MisariaSkills.CRUSADER.get(), com.misaria.platform.config.KonosubaConfig.VALUES.evolution.crusader,
                    "Raw damage endured", (int) Math.min(Integer.MAX_VALUE, KonosubaData.amount(player, "crusader_damage")),
                    "Mobs captured by Decoy", KonosubaData.count(player, "crusader_decoy_mobs"),
                    "Bosses defeated", KonosubaData.count(player, "crusader_bosses"),
                    "", 0L);
            // water_saint always requires mastery, with no config switch. Its EP and mastered-art
            // thresholds come from WaterStyleConfig instead of MisariaConfig.
            case "water_saint" -> List.of(mastered(skills, player, MisariaSkills.WATER_SAINT.get(), true),
                    ep(player, com.misaria.platform.config.WaterStyleConfig.VALUES.water.evolutionMaximumEp.get()),
                    count("Mastered Secret Arts", WaterStyleData.masteredArtCount(player), com.misaria.platform.config.WaterStyleConfig.VALUES.water.evolutionMasteredArts.get()));
            // An unknown lineage gets one unmet entry, which blocks non-forced evolution and shows
            // as a red line.
            default -> List.of(new Requirement(false, "Unknown evolution path"));
        };
    }

    /**
     * Rows come out in a fixed order: mastery, EP, a, b, c, then d only if its threshold is
     * positive. The result is returned as an immutable copy so callers cannot change it.
     */
    private static List<Requirement> updateTwoRequirements(Skills skills, ServerPlayer player, ManasSkill unique,
                                                           com.misaria.platform.config.KonosubaConfig.Path path,
                                                           String aName, long a,
                                                           String bName, long b,
                                                           String cName, long c,
                                                           String dName, long d) {
        java.util.ArrayList<Requirement> result = new java.util.ArrayList<>();
        result.add(mastered(skills, player, unique, path.requireMastery.get()));
        result.add(ep(player, path.maximumEp.get()));
        result.add(count(aName, a, path.a.get()));
        result.add(count(bName, b, path.b.get()));
        result.add(count(cName, c, path.c.get()));
        // With d set to 0 the row is omitted entirely, so it never shows as an automatically met
        // "0/0". With d set to 5 it appears as "label: current/5".
        if (path.d.get() > 0) result.add(count(dName, d, path.d.get()));
        return List.copyOf(result);
    }

    /**
     * Compares the player's whole maximum EP with the threshold, inclusive. For example, 1200
     * against 1000 is met and displays "Existence Points: 1200/1000".
     */
    private static Requirement ep(ServerPlayer player, long required) {
        long maximum = com.misaria.shared.progression.EpQueries.maximumWhole(player);
        return new Requirement(maximum >= required, "Existence Points: " + maximum + "/" + required);
    }

    /**
     * Inclusive comparison: 10 of 10 is met and displays "label: 10/10".
     */
    private static Requirement count(String label, long current, long required) {
        return new Requirement(current >= required, label + ": " + current + "/" + required);
    }

    /**
     * The comparison uses the full doubles, but the display truncates them. For example, 99.7
     * against 100 is unmet and shows "99/100".
     */
    private static Requirement amount(String label, double current, double required) {
        return new Requirement(current >= required, label + ": " + (long) current + "/" + (long) required);
    }

    /**
     * When config disables mastery the row is met automatically, with an explanatory text.
     * Otherwise it is met only if the skill is owned, is not a created unique (DEMONIC_SOUL
     * excepted), and the instance reports itself mastered for this player.
     */
    private static Requirement mastered(Skills skills, ServerPlayer player, ManasSkill skill, boolean required) {
        if (!required) {
            return new Requirement(true, skill.getName().getString() + " mastery disabled by server config");
        }
        final boolean met = skills.getSkill(skill)
                .map(instance -> !com.misaria.shared.progression.SkillGrantService.isCreatedUnique(instance)
                        || skill == com.misaria.registry.MisariaSkills.DEMONIC_SOUL.get()
                        ? instance.isMastered(player) : false)
                .orElse(false);
        return new Requirement(met, "Master " + skill.getName().getString());
    }

    /**
     * A fresh list is built on each call. Its order sets the order in which literals are added to
     * each subtree. laplace is the only path with two precursor uniques.
     */
    public static List<Path> paths() {
        return List.of(
                path("education_god_quagmire", "quagmire", MisariaSkills.QUAGMIRE.get(), MisariaSkills.EDUCATION_GOD.get()),
                path("dragon_god_orsted", "dragon_king", MisariaSkills.DRAGON_KING.get(), MisariaSkills.DRAGON_GOD.get()),
                path("man_god_hitogami", "manipulator", MisariaSkills.MANIPULATOR.get(), MisariaSkills.MAN_GOD.get()),
                path("north_god_kalman", "trickster", MisariaSkills.TRICKSTER.get(), MisariaSkills.NORTH_GOD.get()),
                path("sword_god_gal_farion", "fencer", MisariaSkills.FENCER.get(), MisariaSkills.SWORD_GOD.get()),
                path("death_god_randolph", "undead", MisariaSkills.UNDEAD.get(), MisariaSkills.DEATH_GOD.get()),
                path("fighting_god_badigadi", "golden_shell", MisariaSkills.GOLDEN_SHELL.get(), MisariaSkills.FIGHTING_GOD.get()),
                path("technique_god_laplace", "originator", MisariaSkills.ORIGINATOR.get(), MisariaSkills.TECHNIQUE_GOD.get()),
                path("demon_god_laplace", "demonic_soul", MisariaSkills.DEMONIC_SOUL.get(), MisariaSkills.DEMON_GOD.get()),
                new Path("magic_god_laplace", "laplace", List.of(MisariaSkills.TECHNIQUE_GOD.get(), MisariaSkills.DEMON_GOD.get()),
                        MisariaSkills.LAPLACE.get()),
                path("fortune_god_kazuma", "adventurer", MisariaSkills.ADVENTURER.get(), MisariaSkills.FORTUNE_GOD.get()),
                path("water_god_aqua", "arch_priest", MisariaSkills.ARCH_PRIEST.get(), MisariaSkills.WATER_GODDESS.get()),
                path("explosion_god_megumin", "wizard", MisariaSkills.WIZARD.get(), MisariaSkills.EXPLOSION_GODDESS.get()),
                path("fortress_god_darkness", "crusader", MisariaSkills.CRUSADER.get(), MisariaSkills.FORTRESS_GODDESS.get()),
                path("water_god_reida_reia", "water_saint", MisariaSkills.WATER_SAINT.get(),
                        MisariaSkills.WATER_GOD_REIDA_REIA.get()));
    }

    /**
     * Wraps the usual one-precursor case into a single-element uniques list.
     */
    private static Path path(String commandId, String lineageId, ManasSkill unique, ManasSkill ultimate) { return new Path(commandId, lineageId, List.of(unique), ultimate); }

    private MisariaCommands() {}

    /**
     * The command literal and every lineage switch key is lineageId. id is a separate string that
     * commandArgument does not use.
     */
    public record Path(String id, String lineageId, List<ManasSkill> uniques, ManasSkill ultimate) {
        public String commandArgument() { return lineageId; }

        /**
         * laplace gets a fixed "Laplace" title because its two precursors have no single name.
         * Every other path uses its first, and only, unique's name.
         */
        public net.minecraft.network.chat.Component precursorName() {
            return "laplace".equals(lineageId)
                    ? net.minecraft.network.chat.Component.literal("Laplace")
                    : uniques.getFirst().getName();
        }

        /** Whether this lineage is private content gated by ContentAvailability. */
        public boolean isPrivate() {
            // Privacy is decided by lineage id alone, so it is the same for every player.
            return com.misaria.shared.progression.ContentAvailability.isPrivateLineage(lineageId);
        }

        /** Runtime gate used by the literal command tree and the evolution checks. */
        public boolean availableTo(net.minecraft.world.entity.Entity entity) {
            // Public lineages pass for any entity, including null. Private ones need a
            // LivingEntity that ContentAvailability.canUse accepts, so console and non-living
            // sources are always refused.
            if (!isPrivate()) return true;
            return entity instanceof net.minecraft.world.entity.LivingEntity living
                    && com.misaria.shared.progression.ContentAvailability.canUse(living);
        }
    }

    /**
     * Holds the met flag and a fully formatted line. show passes the text as a translation
     * argument rather than a translation key.
     */
    private record Requirement(boolean met, String text) {
    }
}
