/*
 * Folds older copy and theft settings into copy-blacklist.toml, first in the global directory and
 * then in a world directory that has any of the relevant files. migrateDirectory opens the
 * destination and returns at once when its copyBlacklistVersion marker is set. Otherwise it
 * records which values the user changed, seeds a new world file from the global one, and calls
 * importFile for the two legacy files. It then sets the markers, corrects against the spec and
 * saves.
 */
package com.misaria.platform.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Imports the original copy rules and adventurer theft flags exactly once. */
public final class CopyBlacklistMigration {
    private CopyBlacklistMigration() {
    }

    /**
     * The world pass uses the global directory as fallback and runs only when one of the three
     * files exists in the world directory.
     */
    public static void migrate(Path global, Path world) throws IOException {
        migrateDirectory(global, null);
        if (Files.isRegularFile(world.resolve(CopyRulesConfig.FILE))
                || Files.isRegularFile(world.resolve("skills/copy-rules.toml"))
                || Files.isRegularFile(world.resolve("skills/adventurer.toml"))) {
            migrateDirectory(world, global);
        }
    }

    private static void migrateDirectory(Path directory, Path fallback) throws IOException {
        Path target = directory.resolve(CopyRulesConfig.FILE);
        Files.createDirectories(target.getParent());
        try (CommentedFileConfig output = CommentedFileConfig.builder(target).sync().build()) {
            if (Files.isRegularFile(target)) {
                output.load();
            }
            Number marker = output.get(List.of("migration", "copyBlacklistVersion"));
            // A set marker returns before saving, so a finished file is not rewritten.
            if (marker != null && marker.intValue() >= 1) {
                return;
            }
            HashSet<List<String>> explicit = new HashSet<>();
            // Recorded before any import, so only values the user already had are protected from
            // legacy overwrite; the defaults the loader wrote are not.
            collect(output, List.of(), explicit);
            explicit.removeIf(path -> ConfigLayout.isDefault(ConfigLayout.FILES.get(CopyRulesConfig.FILE).spec, path, output.get(path)));
            // Seeding happens only when the destination file is not on disk yet; every leaf of the
            // global file is then copied in.
            if (!Files.isRegularFile(target) && fallback != null
                    && Files.isRegularFile(fallback.resolve(CopyRulesConfig.FILE))) {
                try (CommentedFileConfig input = CommentedFileConfig
                        .builder(fallback.resolve(CopyRulesConfig.FILE)).sync().build()) {
                    input.load();
                    copy(input, output, List.of());
                }
            }
            // A missing importLegacy entry counts as true; only an explicit false skips the legacy
            // files.
            boolean importLegacy = !Boolean.FALSE.equals(output.get(List.of("migration", "importLegacy")));
            if (importLegacy) {
                importFile(directory, fallback, "skills/copy-rules.toml", output, explicit, true);
                importFile(directory, fallback, "skills/adventurer.toml", output, explicit, false);
            }
            // migration.version is the marker ConfigPresentation.complete reads when deciding
            // whether bound legacy sources can be archived.
            output.set(List.of("migration", "copyBlacklistVersion"), 1);
            output.set(List.of("migration", "version"), 1);
            ConfigLayout.FILES.get(CopyRulesConfig.FILE).spec.correct(output);
            output.save();
        }
    }

    private static void importFile(Path directory, Path fallback, String name, CommentedFileConfig output,
                                   Set<List<String>> explicit, boolean shared) throws IOException {
        Path local = directory.resolve(name);
        // The directory's own legacy file is preferred; without one, the fallback directory's copy
        // is read.
        Path source = Files.isRegularFile(local) ? local : fallback == null ? local : fallback.resolve(name);
        if (!Files.isRegularFile(source)) {
            return;
        }
        // The legacy file is copied into a fresh UUID folder beside the directory before it is
        // read.
        Path backup = directory.resolveSibling("misaria-copy-blacklist-backups")
                .resolve(UUID.randomUUID().toString()).resolve(name);
        Files.createDirectories(backup.getParent());
        Files.copy(source, backup);
        try (CommentedFileConfig input = CommentedFileConfig.builder(source).sync().build()) {
            input.load();
            String oldGroup = shared ? "copyBlacklist" : "skillBlacklist";
            for (String key : List.of("blockedSkillIds", "blockedCategories")) {
                Object value = input.get(List.of(oldGroup, key));
                if (value == null) {
                    continue;
                }
                // Old copy-rules lists go only to the global players and mobs copy lists, which is
                // 2 paths. Old adventurer lists fan out to adventurer and fortune_god_kazuma,
                // players and mobs, copy and steal, which is 8 paths, such as
                // skills.adventurer.mobs.steal.blockedCategories.
                List<String> scopes = shared ? List.of("global")
                        : List.of("skills.adventurer", "skills.fortune_god_kazuma");
                for (String scope : scopes) {
                    for (String target : List.of("players", "mobs")) {
                        for (String action : shared ? List.of("copy") : List.of("copy", "steal")) {
                            ArrayList<String> entryPath = new ArrayList<>(List.of(scope.split("\\.")));
                            entryPath.addAll(List.of(target, action, key));
                            ModConfigSpec.ConfigValue<?> handle =
                                    ConfigLayout.FILES.get(CopyRulesConfig.FILE).spec.getValues().get(entryPath);
                            // A value is written only when the user had not set that path and the
                            // new entry's validator accepts it.
                            if (!explicit.contains(entryPath) && handle.getSpec().test(value)) {
                                output.set(entryPath, value);
                            }
                        }
                    }
                }
            }
            if (!shared) {
                for (String key : List.of("playerSkillSteal", "mobSkillSteal",
                        "protectTamedOrNamedPetsFromSkillTheft")) {
                    Object value = input.get(List.of(key));
                    // The three top-level adventurer booleans move under adventurerKazuma; values
                    // that are not booleans are ignored.
                    List<String> entryPath = List.of("adventurerKazuma", key);
                    if (value instanceof Boolean && !explicit.contains(entryPath)) {
                        output.set(entryPath, value);
                    }
                }
            }
        }
    }

    /**
     * Records leaf paths only. List equality is element-wise, so the ArrayList paths built in
     * importFile match these copies in the set.
     */
    private static void collect(UnmodifiableConfig source, List<String> prefix, Set<List<String>> paths) {
        for (UnmodifiableConfig.Entry entry : source.entrySet()) {
            ArrayList<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (entry.getValue() instanceof UnmodifiableConfig nested) {
                collect(nested, path, paths);
            } else {
                paths.add(List.copyOf(path));
            }
        }
    }

    private static void copy(UnmodifiableConfig source, Config target, List<String> prefix) {
        for (UnmodifiableConfig.Entry entry : source.entrySet()) {
            ArrayList<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (entry.getValue() instanceof UnmodifiableConfig nested) {
                copy(nested, target, path);
            } else {
                target.set(path, entry.getValue());
            }
        }
    }
}
