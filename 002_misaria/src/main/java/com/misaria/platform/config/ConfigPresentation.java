/*
 * Canonicalizes the TOML configuration files of one directory, then moves legacy inputs whose data
 * has been migrated into a fresh backup folder beside it. organizeDirectory runs formatFile on
 * every schema file in ConfigLayout.FILES and on the pickpocket rules. Each pass loads the file,
 * upgrades race controls, corrects it against its spec, rebuilds it sorted through ordered and
 * rank, and rewrites it only when the text changed. Archiving then reads each schema file's
 * migration.version marker and uses ConfigLayout.BINDINGS to decide which legacy sources are
 * spent.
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
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ConfigPresentation {
    private static final List<String> RACE_CONTROLS = List.of(
            "allowEvolutionInto", "flightSpeedBonus", "toughnessPerArmor", "knockbackResistance");
    /**
     * A key's index here is its rank, so flatMaximumHealthBonus ranks 0, ep 8 and
     * nativeMagiculeCostMultiplier 20, ahead of the substring groups in rank, which start at 30.
     */
    private static final List<String> FIRST = List.of(
            "flatMaximumHealthBonus", "flatMaximumSoulHealthBonus", "magiculeRegenerationMultiplier",
            "armorBonus", "attackDamageBonus", "allMagicDamageBonus", "attackSpeedBonus",
            "movementSpeedBonus", "ep", "totalEssenceEaten", "requiredCriteria",
            "enabled", "allowEvolutionInto", "allowAcquisition", "allowActiveUse", "allowPassiveToggle",
            "allowTerrainDamage", "damageMultiplier", "cooldownMultiplier",
            "nativeAuraCostMultiplier", "nativeMagiculeCostMultiplier");

    /** Moves legacy top-level race controls under [controls] and drops retired adventurer keys. */
    public static boolean upgradeRaceControls(String name, CommentedConfig config) {
        // For this file only the three retired keys are removed, and the race logic below is not
        // reached.
        if (name.equals("skills/adventurer.toml")) {
            boolean changed = false;
            for (String key : List.of("skillCopy", "playerSkillCopy", "mobSkillCopy")) {
                if (config.contains(key)) {
                    config.remove(key);
                    changed = true;
                }
            }
            return changed;
        }
        if (!name.startsWith("races/") || name.endsWith("demon-dragon-progression.toml")) return false;
        boolean changed = false;
        for (String key : RACE_CONTROLS) {
            if (!config.contains(List.of(key))) continue;
            // When controls already holds the key, that value wins and the top-level copy is
            // simply dropped; either way the file counts as changed.
            if (!config.contains(List.of("controls", key))) {
                config.set(List.of("controls", key), config.get(List.of(key)));
                String comment = config.getComment(List.of(key));
                if (comment != null) config.setComment(List.of("controls", key), comment);
            }
            config.remove(List.of(key));
            changed = true;
        }
        return changed;
    }

    /** Keeps the important values first without renaming any key or changing types. */
    private static int rank(String name, Object value) {
        // Tables share one numeric scale with scalar keys. In the sorted entries balance (0) comes
        // first, skillBlacklist (5) sorts among the leading scalars before ep (8), any unnamed
        // table takes 40, and migration (100) comes last.
        if (value instanceof UnmodifiableConfig) return switch (name) {
            case "general", "waterStyle", "pickpocket" -> 20;
            case "evolution", "evolutionRequirements" -> 10;
            case "balance" -> 0;
            case "skillBlacklist" -> 5;
            case "controls" -> 70;
            case "familyMultipliers" -> 60;
            case "abilities" -> 80;
            case "subskills" -> 90;
            case "migration" -> 100;
            default -> 40;
        };
        int exact = FIRST.indexOf(name);
        if (exact >= 0) return exact;
        // The first matching group decides. maxSoulHealthDamage ranks 30 on health before damage
        // is tried, and cooldownSeconds ranks 50 before seconds is tried. Any key ending in ep,
        // such as maxEp, ranks 60, and unmatched keys rank 80.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.contains("health")) return 30;
        if (lower.contains("damage")) return 40;
        if (lower.contains("cost") || lower.contains("cooldown")) return 50;
        if (lower.contains("required") || lower.endsWith("ep") || lower.contains("requirement")) return 60;
        if (lower.contains("radius") || lower.contains("range") || lower.contains("duration") || lower.contains("seconds")) return 70;
        return 80;
    }

    /**
     * Builds a new config rather than reordering the source, and keys of equal rank are ordered by
     * their text. The LinkedHashMap storage keeps insertion order, so the sorted order is what the
     * writer sees.
     */
    private static CommentedConfig ordered(UnmodifiableCommentedConfig source) {
        CommentedConfig result = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        ArrayList<? extends UnmodifiableCommentedConfig.Entry> entries = new ArrayList<>(source.entrySet());
        entries.sort(Comparator.<UnmodifiableCommentedConfig.Entry>comparingInt(e -> rank(e.getKey(), e.getValue()))
                .thenComparing(UnmodifiableCommentedConfig.Entry::getKey));
        for (var entry : entries) {
            Object value = entry.getValue();
            // Nested tables are rebuilt recursively so every level is sorted; other values, lists
            // included, are carried over unchanged.
            result.set(List.of(entry.getKey()), value instanceof UnmodifiableCommentedConfig nested ? ordered(nested) : value);
            String comment = entry.getComment();
            // Only comments containing the ACTIVE CONFIG marker are filtered, losing the lines
            // that start with these fixed prefixes. Other lines are kept, and a comment left blank
            // is not written.
            if (comment != null && comment.contains("ACTIVE CONFIG:")) {
                comment = comment.lines()
                        .filter(line -> {
                            String s = line.stripLeading();
                            return !s.startsWith("ACTIVE CONFIG:")
                                    && !s.startsWith("Edit this file, not the archived")
                                    && !s.startsWith("Health is an ADDITION")
                                    && !s.startsWith("Main balance/progression settings first")
                                    && !s.startsWith("Matching <world>/serverconfig/misaria");
                        })
                        .collect(Collectors.joining("\n"))
                        .strip();
            }
            if (comment != null && !comment.isBlank()) result.setComment(List.of(entry.getKey()), comment);
        }
        return result;
    }

    public static void formatFile(Path path, String name) throws IOException {
        if (!Files.isRegularFile(path)) return;
        String text;
        try (CommentedFileConfig input = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build()) {
            input.load();
            upgradeRaceControls(name, input);
            var schema = ConfigLayout.FILES.get(name);
            // A registered spec corrects the file and the pickpocket rules use their own spec; any
            // other file is only upgraded and reordered.
            if (schema != null && schema.spec != null) {
                schema.spec.correct(input);
            } else if (name.equals("skills/pickpocket-rules.toml")) {
                PickpocketConfig.SPEC.correct(input);
            }
            // The text is rendered and kept while the loaded config is open, so the file is closed
            // before it is replaced.
            CommentedConfig ordered = ordered(input);
            TomlWriter writer = new TomlWriter();
            writer.setIndent("    ");
            // Writing intermediate levels gives every table level its own header, even one that
            // holds only subtables.
            writer.setOmitIntermediateLevels(false);
            text = writer.writeToString(ordered);
        }
        // An already canonical file is left untouched, so repeated runs do not rewrite it.
        if (Files.readString(path).equals(text)) return;
        // The temporary file sits in the target's directory so the replacing move stays on one
        // file system, which an atomic move needs.
        Path temporary = Files.createTempFile(path.getParent(), ".misaria-format-", ".tmp");
        try {
            Files.writeString(temporary, text);
            // Replace the file through a temporary copy instead of writing it in place.
            try {
                // Access-denied failures are retried through IoUtils with a count of 5 and a 50 ms
                // delay.
                IoUtils.retryIfAccessDenied("organize config",
                        () -> Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.ATOMIC_MOVE),
                        5, 50, TimeUnit.MILLISECONDS);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            TensuraEvolved.LOGGER.error("Configuration formatting failed for {}", path, e);
            throw new IOException("Cannot format " + path + ": " + e.getClass().getSimpleName() + " / " + e.getMessage(), e);
        } finally {
            // After a successful move the temporary path is gone, so this only removes a leftover
            // from a failed write or move.
            Files.deleteIfExists(temporary);
        }
    }

    public static void organizeDirectory(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) return;
        // Phase 1: canonicalize while old layouts are still available to migration.
        for (String name : ConfigLayout.FILES.keySet()) formatFile(directory.resolve(name), name);
        formatFile(directory.resolve("skills/pickpocket-rules.toml"), "skills/pickpocket-rules.toml");
        // Phase 2: archive inputs whose destination files completed migration.
        archiveConsumedInputs(directory);
    }

    /**
     * A missing file or a missing marker means not complete; a version of 1 or more means
     * migrated.
     */
    private static boolean complete(Path directory, String name) {
        Path file = directory.resolve(name);
        if (!Files.isRegularFile(file)) return false;
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().build()) {
            config.load();
            Number version = config.get(List.of("migration", "version"));
            return version != null && version.intValue() >= 1;
        }
    }

    private static void archiveConsumedInputs(Path directory) throws IOException {
        Set<String> candidates = new TreeSet<>();
        Set<String> completed = new HashSet<>();
        for (String name : ConfigLayout.FILES.keySet()) if (complete(directory, name)) completed.add(name);
        // Migrate one source at a time; retain it while any destination file is missing/incomplete.
        Map<String, Set<String>> targetsBySource = new HashMap<>();
        // Bindings whose source is itself a schema file are skipped; the rest map each legacy
        // source to every destination file it feeds.
        for (var binding : ConfigLayout.BINDINGS) {
            if (!ConfigLayout.FILES.containsKey(binding.source())) {
                targetsBySource.computeIfAbsent(binding.source(), key -> new HashSet<>()).add(binding.file());
            }
        }
        // Example: a source that feeds two destinations, only one of which has its marker, stays
        // in place until a later run finds both complete.
        targetsBySource.forEach((source, targets) -> { if (completed.containsAll(targets)) candidates.add(source); });
        // Update spent migrations are only removed if the entire canonical schema succeeded.
        if (completed.containsAll(ConfigLayout.FILES.keySet())) {
            candidates.add("update3-rezero-server.toml");
            candidates.add("hud-client.toml");
        }
        List<Path> files = new ArrayList<>();
        for (String name : candidates) {
            Path file = directory.resolve(name);
            if (Files.isRegularFile(file)) files.add(file);
            Path parent = file.getParent();
            if (Files.isDirectory(parent)) {
                // For skills/copy-rules.toml the stem is copy-rules, so siblings such as
                // copy-rules-3.toml.bak are archived too. Pattern.quote makes the stem match
                // literally.
                String prefix = file.getFileName().toString().replaceFirst("\\.toml$", "");
                try (Stream<Path> children = Files.list(parent)) {
                    files.addAll(children
                            .filter(Files::isRegularFile)
                            .filter(p -> p.getFileName().toString().matches(Pattern.quote(prefix) + "-[0-9]+\\.toml\\.bak"))
                            .toList());
                }
            }
        }
        if (files.isEmpty()) return;
        Path root = directory.toAbsolutePath().normalize();
        // Each run gets its own folder, named by the current instant with colons turned into
        // dashes plus 8 characters of a random UUID.
        Path backup = root.resolveSibling("misaria-legacy-backups")
                .resolve(Instant.now().toString().replace(':', '-') + "-" + UUID.randomUUID().toString().substring(0, 8));
        for (Path file : files.stream().distinct().toList()) {
            Path source = file.toAbsolutePath().normalize();
            // The source must lie under the config directory. Its relative path, rebuilt under the
            // backup folder, must stay inside that folder after normalizing, or the run stops with
            // an IOException.
            if (!source.startsWith(root)) throw new IOException("Archive source escapes config directory");
            Path target = backup.resolve(root.relativize(source)).normalize();
            if (!target.startsWith(backup)) throw new IOException("Archive target escapes backup directory");
            Files.createDirectories(target.getParent());
            // The relative layout is kept inside the backup folder; without REPLACE_EXISTING, an
            // existing target makes the move throw.
            Files.move(source, target);
        }
        Files.writeString(backup.resolve("README.txt"),
                "Inactive pre-organization files, preserved unchanged. Edit the canonical files in misaria instead.\n");
    }

    private ConfigPresentation() {}
}
