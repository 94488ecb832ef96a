/*
 * Normalizes each configuration file of a directory into sorted TOML, then archives legacy inputs
 * that migration no longer needs. organizeDirectory passes every file listed in
 * ConfigLayout.FILES, then the pickpocket rules, through formatFile. formatFile loads the file,
 * applies upgradeRaceControls and the matching spec, rebuilds it via ordered and rank, and writes
 * it back only if the text differs. Once all formatting is done, archiveConsumedInputs checks each
 * schema file's migration.version marker. Using ConfigLayout.BINDINGS, it moves fully migrated
 * sources and their numbered .bak files into a new backup folder.
 */
package com.misaria.platform.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.IoUtils;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.misaria.bootstrap.TensuraEvolved;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Presentation formatter for the misaria configuration tree. */
public final class ConfigPresentation {
    private ConfigPresentation() {
    }

    /**
     * Keys that upgradeRaceControls relocates from the top level of a races file into its controls
     * table.
     */
    private static final List<String> RACE_CONTROLS = List.of(
            "allowEvolutionInto",
            "flightSpeedBonus",
            "toughnessPerArmor",
            "knockbackResistance");

    /**
     * Drops three retired keys from the adventurer skill file. For race files other than the
     * demon-dragon progression file, it moves each RACE_CONTROLS key under controls and carries
     * its comment along. Returns true when anything was removed or moved.
     */
    public static boolean upgradeRaceControls(String name, CommentedConfig config) {
        boolean changed = false;
        if (name.equals("skills/adventurer.toml")) {
            for (String obsolete : List.of("skillCopy", "playerSkillCopy", "mobSkillCopy")) {
                if (config.contains(obsolete)) {
                    config.remove(obsolete);
                    changed = true;
                }
            }
        }
        // The adventurer file name does not start with races/, so its result is returned here.
        if (!name.startsWith("races/") || name.endsWith("demon-dragon-progression.toml")) {
            return changed;
        }
        for (String key : RACE_CONTROLS) {
            if (!config.contains(List.of(key))) {
                continue;
            }
            // An entry already under controls is kept and the top-level duplicate is only deleted,
            // yet this still counts as a change.
            if (!config.contains(List.of("controls", key))) {
                config.set(List.of("controls", key), config.get(List.of(key)));
                String comment = config.getComment(List.of(key));
                if (comment != null) {
                    config.setComment(List.of("controls", key), comment);
                }
            }
            config.remove(List.of(key));
            changed = true;
        }
        return changed;
    }

    /**
     * Scalar keys listed here rank by their index, from 0 for flatMaximumHealthBonus to 20 for
     * nativeMagiculeCostMultiplier, which puts them ahead of the substring groups that start at
     * 30.
     */
    private static final List<String> FIRST = List.of(
            "flatMaximumHealthBonus", "flatMaximumSoulHealthBonus", "magiculeRegenerationMultiplier",
            "armorBonus", "attackDamageBonus", "allMagicDamageBonus", "attackSpeedBonus", "movementSpeedBonus",
            "ep", "totalEssenceEaten", "requiredCriteria", "enabled", "allowEvolutionInto", "allowAcquisition",
            "allowActiveUse", "allowPassiveToggle", "allowTerrainDamage",
            "damageMultiplier", "cooldownMultiplier", "nativeAuraCostMultiplier", "nativeMagiculeCostMultiplier");

    private static int rank(String key, Object value) {
        // Table ranks decide section order. In the copy-blacklist file, for example, global (0),
        // skills (10), adventurerKazuma (20) and migration (100) come out in that order. skills
        // shares rank 10 with evolution, so a tie between such tables is settled by key.
        if (value instanceof UnmodifiableConfig) {
            return switch (key) {
                case "balance", "global" -> 0;
                case "skills" -> 10;
                case "adventurerKazuma" -> 20;
                case "skillBlacklist" -> 5;
                case "evolution", "evolutionRequirements" -> 10;
                case "general", "waterStyle", "pickpocket" -> 20;
                case "familyMultipliers" -> 60;
                case "controls" -> 70;
                case "abilities" -> 80;
                case "subskills" -> 90;
                case "migration" -> 100;
                default -> 40;
            };
        }
        int exact = FIRST.indexOf(key);
        if (exact >= 0) return exact;
        // Groups are tried in order and the first hit wins. baseHealthCost ranks 30 because health
        // is tested before cost, and rangeDuration ranks 70. A key ending in ep ranks 60 even
        // without the word required.
        String candidate = key.toLowerCase(Locale.ROOT);
        if (candidate.contains("health")) return 30;
        if (candidate.contains("damage")) return 40;
        if (candidate.contains("cost") || candidate.contains("cooldown")) return 50;
        if (candidate.contains("required") || candidate.endsWith("ep") || candidate.contains("requirement")) return 60;
        if (candidate.contains("radius") || candidate.contains("range") || candidate.contains("duration") || candidate.contains("seconds")) return 70;
        return 80;
    }

    /**
     * Produces a sorted deep copy and leaves source as it was. Each level is ordered by rank and
     * then by key text, and the LinkedHashMap-backed result keeps that order for the writer.
     */
    private static CommentedConfig ordered(UnmodifiableCommentedConfig source) {
        CommentedConfig result = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        ArrayList<UnmodifiableCommentedConfig.Entry> entries = new ArrayList<>(source.entrySet());
        entries.sort(Comparator.comparingInt((UnmodifiableCommentedConfig.Entry entry) -> rank(entry.getKey(), entry.getValue()))
                .thenComparing(UnmodifiableCommentedConfig.Entry::getKey));
        for (UnmodifiableCommentedConfig.Entry entry : entries) {
            Object value = entry.getValue();
            result.set(List.of(entry.getKey()), value instanceof UnmodifiableCommentedConfig nested ? ordered(nested) : value);
            String comment = entry.getComment();
            // For comments carrying the ACTIVE CONFIG marker, lines that start with these fixed
            // prefixes after leading spaces are dropped, and the rest is trimmed.
            if (comment != null && comment.contains("ACTIVE CONFIG:")) {
                comment = comment.lines()
                        .filter(line -> {
                            String trimmed = line.stripLeading();
                            return !trimmed.startsWith("ACTIVE CONFIG:")
                                    && !trimmed.startsWith("Edit this file, not the archived")
                                    && !trimmed.startsWith("Health is an ADDITION")
                                    && !trimmed.startsWith("Main balance/progression settings first")
                                    && !trimmed.startsWith("Matching <world>/serverconfig/misaria");
                        })
                        .collect(Collectors.joining("\n")).strip();
            }
            // A comment that filtering emptied is omitted instead of being written blank.
            if (comment != null && !comment.isBlank()) {
                result.setComment(List.of(entry.getKey()), comment);
            }
        }
        return result;
    }

    /**
     * Formats the file at path, where name is its path relative to the config directory and
     * chooses the spec; a path that is not a regular file is ignored.
     */
    public static void formatFile(Path path, String name) throws IOException {
        if (!Files.isRegularFile(path)) {
            return;
        }
        String text;
        try (CommentedFileConfig input = CommentedFileConfig.builder(path).sync()
                .preserveInsertionOrder().build()) {
            input.load();
            upgradeRaceControls(name, input);
            ConfigLayout.FileSchema schema = ConfigLayout.FILES.get(name);
            // Files without a registered spec get the pickpocket spec only when named
            // skills/pickpocket-rules.toml; others are reordered without correction.
            if (schema != null && schema.spec != null) {
                schema.spec.correct(input);
            } else if (name.equals("skills/pickpocket-rules.toml")) {
                PickpocketConfig.SPEC.correct(input);
            }
            // Sorting and rendering finish inside the try block, so the loaded file is closed
            // before the move replaces it.
            CommentedConfig sorted = ordered(input);
            TomlWriter writer = new TomlWriter();
            writer.setIndent("    ");
            writer.setOmitIntermediateLevels(false);
            text = writer.writeToString(sorted);
        }
        if (Files.readString(path).equals(text)) {
            return;
        }
        // Created beside the target so the move below can be atomic within one directory.
        Path temp = Files.createTempFile(path.getParent(), ".misaria-format-", ".tmp");
        try {
            Files.writeString(temp, text);
            try {
                // Access-denied errors are retried through IoUtils with 5 and 50 ms as count and
                // delay. Where atomic moves are unsupported, a plain replacing move is used.
                IoUtils.retryIfAccessDenied("organize config",
                        () -> Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.ATOMIC_MOVE),
                        5, 50L, TimeUnit.MILLISECONDS);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // The failure is logged, then rethrown with the exception's class name and message in
            // the text and the original kept as cause.
            TensuraEvolved.LOGGER.error("Configuration formatting failed for {}", path, exception);
            throw new IOException("Cannot format " + path + ": "
                    + exception.getClass().getSimpleName() + " / " + exception.getMessage(), exception);
        } finally {
            // Removes the temporary file only when a failure left it behind; after a successful
            // move it no longer exists.
            Files.deleteIfExists(temp);
        }
    }

    public static void organizeDirectory(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        // All formatting finishes before archiving begins, so the archive decisions read the
        // markers of files that have already been corrected.
        for (String name : ConfigLayout.FILES.keySet()) {
            formatFile(directory.resolve(name), name);
        }
        formatFile(directory.resolve("skills/pickpocket-rules.toml"), "skills/pickpocket-rules.toml");
        archiveConsumedInputs(directory);
    }

    /**
     * True only when the file exists and its migration.version is 1 or more; a missing marker
     * reads as not migrated.
     */
    private static boolean complete(Path directory, String name) {
        Path file = directory.resolve(name);
        if (!Files.isRegularFile(file)) {
            return false;
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().build()) {
            config.load();
            Number version = config.get(List.of("migration", "version"));
            return version != null && version.intValue() >= 1;
        }
    }

    /**
     * Decides which legacy files are spent and moves them, with their numbered .bak siblings, into
     * a new folder beside the config directory. A source is not moved while one of its
     * destinations lacks the marker.
     */
    private static void archiveConsumedInputs(Path directory) throws IOException {
        TreeSet<String> candidates = new TreeSet<>();
        HashSet<String> completed = new HashSet<>();
        for (String name : ConfigLayout.FILES.keySet()) {
            if (complete(directory, name)) {
                completed.add(name);
            }
        }
        // Maps each legacy source that is not itself a schema file to all destination files bound
        // to it.
        HashMap<String, Set<String>> destinations = new HashMap<>();
        for (ConfigLayout.Binding binding : ConfigLayout.BINDINGS) {
            if (!ConfigLayout.FILES.containsKey(binding.source())) {
                destinations.computeIfAbsent(binding.source(), key -> new HashSet<>()).add(binding.file());
            }
        }
        // A source qualifies only when every one of its destinations is complete, so one
        // unfinished destination holds it back.
        destinations.forEach((source, required) -> {
            if (completed.containsAll(required)) {
                candidates.add(source);
            }
        });
        // These two fixed files become candidates only once every schema file carries its marker.
        boolean allComplete = completed.containsAll(ConfigLayout.FILES.keySet());
        if (allComplete) {
            candidates.addAll(List.of("update3-rezero-server.toml", "hud-client.toml"));
        }
        ArrayList<Path> files = new ArrayList<>();
        for (String name : candidates) {
            Path source = directory.resolve(name);
            if (Files.isRegularFile(source)) {
                files.add(source);
            }
            Path parent = source.getParent();
            if (!Files.isDirectory(parent)) {
                continue;
            }
            // The stem drops the .toml suffix. For hud-client.toml it is hud-client, which matches
            // hud-client-2.toml.bak but not hud-client.toml.bak.
            String stem = source.getFileName().toString().replaceFirst("\\.toml$", "");
            try (var stream = Files.list(parent)) {
                files.addAll(stream
                        .filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString()
                                .matches(Pattern.quote(stem) + "-[0-9]+\\.toml\\.bak"))
                        .toList());
            }
        }
        if (files.isEmpty()) {
            return;
        }
        Path root = directory.toAbsolutePath().normalize();
        // The folder name combines the current instant, with colons replaced by dashes, and 8
        // characters of a random UUID, giving each run its own folder.
        Path backup = root.resolveSibling("misaria-legacy-backups")
                .resolve(Instant.now().toString().replace(':', '-') + "-" + UUID.randomUUID().toString().substring(0, 8));
        // Duplicates are removed before moving, and the TreeSet order of candidates sets the move
        // order.
        for (Path file : files.stream().distinct().toList()) {
            Path source = file.toAbsolutePath().normalize();
            // Both guards stop the run with an IOException: one if a source lies outside the
            // config directory, the other if its mirrored path would leave the backup folder.
            if (!source.startsWith(root)) {
                throw new IOException("Archive source escapes config directory");
            }
            Path target = backup.resolve(root.relativize(source)).normalize();
            if (!target.startsWith(backup)) {
                throw new IOException("Archive target escapes backup directory");
            }
            Files.createDirectories(target.getParent());
            // Moved without REPLACE_EXISTING, keeping its path relative to the config directory.
            Files.move(source, target);
        }
        Files.writeString(backup.resolve("README.txt"),
                "Inactive pre-organization files, preserved unchanged. Edit the canonical files in misaria instead.\n");
    }
}
