/*
 * Splits the mod's server settings across many TOML files and carries values over from four legacy
 * config files into them. Settings are defined through builder() or the typed helpers, which send
 * each legacy path through destination() to a target file and path, define it there with the
 * legacy default, and record a Binding. FILES and BINDINGS are shared static registries that fill
 * as the defining classes initialize. register() then builds one spec per file and registers it
 * under misaria/. At server start, migrate() writes each new file once: it keeps values a user
 * already set, lets a new world file inherit the global file's values, and imports the bound
 * legacy values before the loaded configs are reloaded.
 */
package com.misaria.platform.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.misaria.bootstrap.TensuraEvolved;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

@EventBusSubscriber(modid = "misaria")
public final class ConfigLayout {
    /**
     * Holds the builder for one new file. The constructor opens every file with a migration
     * section holding importLegacy and version, before any other setting is defined. spec stays
     * null until register() builds it, and migrate() relies on it being set.
     */
    public static final class FileSchema {
        public final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        public final ModConfigSpec.BooleanValue importLegacy;
        public final ModConfigSpec.IntValue version;
        public ModConfigSpec spec;

        FileSchema(String file) {
            builder.comment(
                    "INTERNAL: one-time import from old configs. Explicit canonical values that differ from the defaults win.",
                    "Set importLegacy=false before first launch to keep new/default values instead of importing old defaults.")
                    .push("migration");
            importLegacy = builder.define("importLegacy", true);
            // Range 0 to 1: the value 1 marks a file whose import has finished, and migrate()
            // skips such files.
            version = builder.comment("Internal migration marker. Do not reset unless deliberately re-importing legacy values.")
                    .defineInRange("version", 0, 0, 1);
            builder.pop();
        }
    }

    /**
     * source is the legacy file name, oldPath is the setting's path inside that file, file is the
     * new relative file, and value is the handle defined in the new file.
     */
    public record Binding(String source, List<String> oldPath, String file, ModConfigSpec.ConfigValue<?> value) {}

    /**
     * Keyed by relative file path. Because it is a TreeMap, register() and migrate() visit files
     * in sorted name order.
     */
    public static final Map<String, FileSchema> FILES = new TreeMap<>();
    public static final List<Binding> BINDINGS = new ArrayList<>();

    /**
     * Maps an ability id to the skill family file that holds its settings. Ids that are not listed
     * here use their own name as the file name.
     */
    private static final Map<String, String> FAMILIES = Map.ofEntries(
            Map.entry("education_god_quagmire", "quagmire"), Map.entry("dragon_god_orsted", "dragon_king"),
            Map.entry("man_god_hitogami", "manipulator"), Map.entry("north_god_kalman", "trickster"),
            Map.entry("sword_god_gal_farion", "fencer"), Map.entry("death_god_randolph", "undead"),
            Map.entry("fighting_god_badigadi", "golden_shell"), Map.entry("technique_god_laplace", "originator"),
            Map.entry("demon_god_laplace", "demonic_soul"), Map.entry("fortune_god_kazuma", "adventurer"),
            Map.entry("water_god_aqua", "arch_priest"), Map.entry("explosion_god_megumin", "wizard"),
            Map.entry("fortress_god_darkness", "crusader"), Map.entry("water_god_reida_reia", "water_saint"));
    private static final Set<String> GRAVITY = Set.of("push", "pull", "gravity_circle_amplification", "gravity_amplification", "flight", "almighty_push", "planetary_devastation");
    private static final Set<String> TIME = Set.of("time_stop", "time_reverse", "divination");
    private static final Set<String> DETOX = Set.of("detoxification", "advanced_detoxification", "divine_detoxification");
    /**
     * Indexed by evolution stage 0 to 6 in raceFile(). Index 4 is demon_dragon_king and index 5 is
     * demon_dragon_lord.
     */
    private static final String[] RACES = {"lesser_demon_dragon", "demon_dragon", "greater_demon_dragon", "arch_demon_dragon", "demon_dragon_king", "demon_dragon_lord", "demon_dragon_god"};
    /**
     * Legacy family keys, both the family name and the older god name, mapped to the same new
     * family file. For example, swordGod and fencer both go to fencer.
     */
    private static final Map<String, String> OLD_FAMILIES = Map.ofEntries(Map.entry("quagmire", "quagmire"), Map.entry("educationGod", "quagmire"), Map.entry("dragonKing", "dragon_king"), Map.entry("dragonGod", "dragon_king"), Map.entry("manipulator", "manipulator"), Map.entry("manGod", "manipulator"), Map.entry("trickster", "trickster"), Map.entry("northGod", "trickster"), Map.entry("fencer", "fencer"), Map.entry("swordGod", "fencer"), Map.entry("undead", "undead"), Map.entry("deathGod", "undead"), Map.entry("goldenShell", "golden_shell"), Map.entry("fightingGod", "golden_shell"), Map.entry("originator", "originator"), Map.entry("techniqueGod", "originator"), Map.entry("demonicSoul", "demonic_soul"), Map.entry("demonGod", "demonic_soul"), Map.entry("magicGodLaplace", "magic_god_laplace"), Map.entry("magicGodLaplaceCreation", "magic_god_laplace"));

    private ConfigLayout() {}
    /**
     * Special magic groups are checked first, then the two standalone magic files, then the family
     * lookup. For example, push gives magic/gravity.toml, sword_god_gal_farion gives
     * skills/fencer.toml, and an unlisted id foo gives skills/foo.toml.
     */
    public static String abilityFile(String id) { return GRAVITY.contains(id) ? "magic/gravity.toml" : TIME.contains(id) ? "magic/time.toml" : DETOX.contains(id) ? "magic/detoxification.toml" : id.equals("disturb_magic") || id.equals("gravity_boulder") ? "magic/" + id + ".toml" : "skills/" + FAMILIES.getOrDefault(id, id) + ".toml"; }
    /**
     * A stage outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    public static String raceFile(int stage) { return "races/" + RACES[stage] + ".toml"; }
    /**
     * The first call for a file creates its FileSchema, so the migration section is always defined
     * before that file's own settings.
     */
    public static ModConfigSpec.Builder builder(String file) { return FILES.computeIfAbsent(file, FileSchema::new).builder; }

    /**
     * Throws for any family not in OLD_FAMILIES, which makes an unmapped legacy key fail while the
     * settings are being defined instead of being dropped silently.
     */
    private static String skillFile(String family) {
        String id = OLD_FAMILIES.get(family);
        if (id == null) throw new IllegalArgumentException("Unmapped legacy skill family: " + family);
        return "skills/" + id + ".toml";
    }

    public record Destination(String file, List<String> path) {}

    // Maps a setting of a legacy config file to its file and path in the new layout.
    private static Destination destination(String source, List<String> path) {
        // An empty path throws NoSuchElementException. For a one-element path, group and key are
        // the same string.
        String group = path.getFirst(), key = path.getLast();
        // Core settings keep their full legacy path and only change file. For example,
        // general.laplaceFactorX goes to skills/laplace-factor.toml, and any other general key
        // stays in general.toml.
        if (source.equals("core-server.toml")) {
            String file = switch (group) {
                case "general" -> key.startsWith("laplaceFactor") || key.equals("grantTrNightmaresMaterialCreation") ? "skills/laplace-factor.toml"
                        : key.startsWith("magicGodAura") ? "skills/magic_god_laplace.toml"
                        : key.startsWith("goldenShell") ? "skills/golden_shell.toml"
                        : key.startsWith("demonTransform") ? "skills/demonic_soul.toml" : "general.toml";
                case "overcharge", "educationGodModes" -> "skills/quagmire.toml";
                case "dragonPath" -> "skills/dragon_king.toml";
                case "manipulationPath" -> "skills/manipulator.toml";
                case "northGodPath" -> "skills/trickster.toml";
                case "swordGodPath" -> "skills/fencer.toml";
                case "deathGodPath" -> "skills/undead.toml";
                // A key matching none of these prefixes yields null and is rejected just below.
                case "advancedMechanics" -> key.startsWith("death") ? "skills/undead.toml" : key.startsWith("goldenShell") || key.startsWith("fightingGod") ? "skills/golden_shell.toml" : key.startsWith("formula") || key.startsWith("ultimateFormula") ? "skills/demonic_soul.toml" : null;
                // The family is the second path element. For example,
                // evolutionRequirements.swordGod.x resolves through OLD_FAMILIES to
                // skills/fencer.toml.
                case "evolutionRequirements", "familyMultipliers" -> skillFile(path.get(1));
                case "magicGodLaplaceCreation" -> "skills/magic_god_laplace.toml";
                default -> null;
            };
            if (file == null) throw new IllegalArgumentException("Unmapped core config: " + path);
            return new Destination(file, path);
        }
        if (source.equals("magic-race-server.toml")) {
            if (group.equals("demonDragonRace")) {
                var stages = List.of("lesser", "demonDragon", "greater", "arch", "king", "lord", "god");
                // A stage section needs a key below it. For example, demonDragonRace.greater.hp
                // becomes stage index 2, which gives races/greater_demon_dragon.toml with the path
                // balance.hp.
                if (path.size() > 2 && stages.contains(path.get(1))) return new Destination(raceFile(stages.indexOf(path.get(1))), prepend("balance", path.subList(2, path.size())));
                if (key.equals("kingRequiredCriteria")) return new Destination(raceFile(4), List.of("evolution", "requiredCriteria"));
                if (key.equals("lordRequiredCriteria")) return new Destination(raceFile(5), List.of("evolution", "requiredCriteria"));
                // This also catches three-part paths whose second element is not a stage. For
                // example, demonDragonRace.foo.x becomes evolution.foo.x in the progression file.
                return new Destination("races/demon-dragon-progression.toml", prepend("evolution", path.subList(1, path.size())));
            }
            var file = switch (group) {
                case "visuals" -> "visuals.toml";
                case "gravityMagic" -> "magic/gravity.toml";
                case "timeMagic" -> "magic/time.toml";
                case "detoxificationMagic" -> "magic/detoxification.toml";
                case "disturbMagic" -> "magic/disturb_magic.toml";
                default -> throw new IllegalArgumentException("Unmapped Magic config: " + path);
            };
            // The group name is dropped and balance is put in front. For example,
            // gravityMagic.range becomes balance.range in magic/gravity.toml, and the visuals
            // settings get the same prefix.
            return new Destination(file, prepend("balance", path.subList(1, path.size())));
        }
        if (source.equals("water-style-server.toml")) return switch (group) {
            case "waterStyle" -> new Destination("skills/water_saint.toml", path);
            case "gravityBoulder" -> new Destination("magic/gravity_boulder.toml", prepend("balance", path.subList(1, path.size())));
            default -> throw new IllegalArgumentException("Unmapped Water config: " + path);
        };
        if (source.equals("update2-konosuba-server.toml")) {
            // Evolution settings are routed by their second element, and every archPriest-prefixed
            // key goes to the archPriest family. The path itself is kept unchanged.
            var family = group.equals("evolution") ? (path.get(1).startsWith("archPriest") ? "archPriest" : path.get(1)) : group;
            return switch (family) {
                case "adventurer" -> new Destination("skills/adventurer.toml", path);
                case "archPriest" -> new Destination("skills/arch_priest.toml", path);
                case "wizard" -> new Destination("skills/wizard.toml", path);
                case "crusader" -> new Destination("skills/crusader.toml", path);
                default -> throw new IllegalArgumentException("Unmapped KonoSuba config: " + path);
            };
        }
        throw new IllegalArgumentException("Unknown legacy config: " + source);
    }
    /**
     * Returns an immutable list. For example, prepend("balance", [hp]) gives [balance, hp].
     */
    private static List<String> prepend(String first, List<String> rest) { ArrayList<String> v = new ArrayList<>(); v.add(first); v.addAll(rest); return List.copyOf(v); }

    /**
     * Defines the setting at its new location with the legacy default and the given bounds, and
     * binds it to its legacy path for import. The four helpers differ only in value type.
     */
    public static ModConfigSpec.IntValue integer(String source, ModConfigSpec.IntValue old, int min, int max, String comment) {
        var d = destination(source, old.getPath());
        var v = builder(d.file).comment(comment).defineInRange(d.path, old.getDefault(), min, max); bind(source, old.getPath(), d.file, v); return v;
    }
    public static ModConfigSpec.LongValue longValue(String source, ModConfigSpec.LongValue old, long min, long max, String comment) {
        var d = destination(source, old.getPath());
        var v = builder(d.file).comment(comment).defineInRange(d.path, old.getDefault(), min, max); bind(source, old.getPath(), d.file, v); return v;
    }
    public static ModConfigSpec.DoubleValue decimal(String source, ModConfigSpec.DoubleValue old, double min, double max, String comment) {
        var d = destination(source, old.getPath());
        var v = builder(d.file).comment(comment).defineInRange(d.path, old.getDefault(), min, max); bind(source, old.getPath(), d.file, v); return v;
    }
    public static ModConfigSpec.BooleanValue bool(String source, ModConfigSpec.BooleanValue old, String comment) {
        var d = destination(source, old.getPath());
        // The default is unboxed to a primitive boolean, so a legacy handle with a null default
        // throws here.
        var v = builder(d.file).comment(comment).define(d.path, old.getDefault().booleanValue()); bind(source, old.getPath(), d.file, v); return v;
    }
    private static void bind(String source, List<String> path, String file, ModConfigSpec.ConfigValue<?> value) { BINDINGS.add(new Binding(source, List.copyOf(path), file, value)); }
    /**
     * Records a legacy binding for a setting already defined in its new file. The legacy path is
     * the value's path with its first prefixSize segments removed; for example, balance.cooldown
     * with prefixSize 1 gives cooldown. When source and target are the same file, nothing would be
     * imported, so no binding is made.
     */
    public static void trackPolicy(String source, String target, int prefixSize, ModConfigSpec.ConfigValue<?> value) {
        if (!source.equals(target)) bind(source, value.getPath().subList(prefixSize, value.getPath().size()), target, value);
    }

    public static void register(ModContainer container) {
        // Reading these static fields initializes their classes before FILES is iterated, so any
        // settings those classes define through builder() or the helpers are in place when each
        // spec is built.
        Objects.requireNonNull(MisariaConfig.SPEC);
        Objects.requireNonNull(MisariaMagicRaceConfig.SPEC);
        Objects.requireNonNull(KonosubaConfig.SPEC);
        Objects.requireNonNull(WaterStyleConfig.SPEC);
        Objects.requireNonNull(CopyRulesConfig.BLOCKED_SKILL_IDS);
        for (var entry : FILES.entrySet()) {
            // Stores the built spec on the schema, because migrate() later corrects and compares
            // files against it.
            entry.getValue().spec = entry.getValue().builder.build();
            container.registerConfig(ModConfig.Type.SERVER, entry.getValue().spec, "misaria/" + entry.getKey());
        }
    }

    /**
     * Runs once at server start, first of all listeners. The loader has already read the SERVER
     * configs by then, so they are read again from the migrated files.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void migrateAtStart(ServerAboutToStartEvent event) {
        migrate(event.getServer());
        ConfigReload.reload();
    }

    public static void migrate(MinecraftServer server) {
        // The global copies live under the game config directory. The per-world copies live under
        // the world's serverconfig directory, and those take precedence for a file as chosen
        // below.
        Path global = FMLPaths.CONFIGDIR.get().resolve("misaria");
        Path world = server.getWorldPath(new LevelResource("serverconfig")).resolve("misaria");
        migrate(global, world);
        try {
            ConfigPresentation.organizeDirectory(global);
            ConfigPresentation.organizeDirectory(world);
        } catch (IOException ex) {
            // organizeDirectory runs only after every file has been migrated and saved.
            throw new IllegalStateException("Cannot safely organize MisaRia configuration; backups retained", ex);
        }
    }
    // Imports legacy values once per file; values already present in the new file are kept.
    public static void migrate(Path global, Path world) {
        var inputs = new HashMap<Path, CommentedFileConfig>();
        try {
            CopyBlacklistMigration.migrate(global, world);
            for (var entry : FILES.entrySet()) {
                String name = entry.getKey();
                FileSchema schema = entry.getValue();
                List<Binding> bindings = BINDINGS.stream().filter(b -> b.file.equals(name)).toList();
                // A file is written into the world directory if it already exists there, or if any
                // of its legacy sources sits in the world directory. Otherwise it goes to the
                // global directory.
                boolean worldSources = bindings.stream().anyMatch(b -> Files.isRegularFile(world.resolve(b.source)));
                boolean useWorld = Files.isRegularFile(world.resolve(name)) || worldSources;
                Path target = (useWorld ? world : global).resolve(name);
                boolean existed = Files.isRegularFile(target);
                Files.createDirectories(target.getParent());
                // Nothing is written until save() is called, so an IOException before the save
                // leaves the target file untouched and the import runs again next start.
                try (var output = CommentedFileConfig.builder(target).sync().build()) {
                    if (existed) output.load();
                    // Runs before the version check so that files already migrated still get their
                    // race controls upgraded. Those files are corrected and saved only when
                    // something changed.
                    boolean upgraded = ConfigPresentation.upgradeRaceControls(name, output);
                    Number version = output.get(List.of("migration", "version"));
                    if (version != null && version.intValue() >= 1) {
                        if (upgraded) {
                            schema.spec.correct(output);
                            output.save();
                        }
                        continue;
                    }
                    // Leaf paths already written in the target before anything is copied into it.
                    // Legacy values never overwrite these. The loader has already written every
                    // missing setting with its default, so a value equal to its default is not one.
                    var explicit = new HashSet<List<String>>();
                    collectPaths(output, List.of(), explicit);
                    explicit.removeIf(path -> isDefault(schema.spec, path, output.get(path)));
                    // A world file that is being created now starts from the global file's values
                    // when a global file exists.
                    boolean inherited = useWorld && !existed && Files.isRegularFile(global.resolve(name));
                    if (inherited) copyValues(read(inputs, global.resolve(name)), output, List.of());
                    // Runs again because the values copied from the global file may replace ones
                    // the first call had upgraded.
                    ConfigPresentation.upgradeRaceControls(name, output);
                    output.set(List.of("migration", "version"), 0);
                    // correct() fills missing settings with their defaults and clamps invalid
                    // ones. That guarantees importLegacy holds a Boolean for the cast below.
                    schema.spec.correct(output);
                    if ((Boolean) output.get(List.of("migration", "importLegacy"))) {
                        for (Binding binding : bindings) {
                            List<String> key = binding.value.getPath();
                            if (explicit.contains(key)) continue;
                            boolean fromWorld = Files.isRegularFile(world.resolve(binding.source));
                            Path old = (fromWorld ? world : global).resolve(binding.source);
                            // The import is skipped when the legacy file is absent. It is also
                            // skipped when the target inherited this key from the global new file
                            // and the legacy source is global, because the inherited value already
                            // stands for that source.
                            if (!Files.isRegularFile(old) || (inherited && !fromWorld && read(inputs, global.resolve(name)).contains(key))) continue;
                            var input = read(inputs, old);
                            // A missing legacy setting returns null and keeps the current value.
                            Object setting = input.get(binding.oldPath);
                            if (setting == null) continue;
                            setting = typed(binding.value, setting);
                            // The spec's validator checks both type and range, so a legacy value
                            // outside the new bounds is logged and dropped rather than clamped.
                            if (binding.value.getSpec().test(setting)) output.set(key, setting);
                            else TensuraEvolved.LOGGER.warn("Ignoring invalid legacy setting {} in {}; new/default value retained", binding.oldPath, old);
                        }
                    }
                    // The marker and the imported values go out in this single save.
                    output.set(List.of("migration", "version"), 1);
                    output.save();
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot safely migrate MisaRia configuration; original files retained", ex);
        } finally {
            // Closes every legacy or global file opened through read(), even when migration fails.
            inputs.values().forEach(FileConfig::close);
        }
    }
    /**
     * A path that is not in the spec has a null expected value, so any real value there counts as
     * explicit. Numbers are compared as doubles; for example, a default of 5 matches a stored 5.0.
     */
    static boolean isDefault(ModConfigSpec spec, List<String> path, Object value) {
        Object expected = spec.getValues().get(path) instanceof ModConfigSpec.ConfigValue<?> handle ? handle.getDefault() : null;
        return expected instanceof Number number && value instanceof Number actual
                ? number.doubleValue() == actual.doubleValue() : Objects.equals(expected, value);
    }
    /**
     * Loads each file at most once per migrate(Path, Path) call and caches it by path.
     */
    private static CommentedFileConfig read(Map<Path, CommentedFileConfig> inputs, Path file) {
        return inputs.computeIfAbsent(file, p -> {
            var config = CommentedFileConfig.builder(p).sync().build();
            config.load();
            return config;
        });
    }
    /**
     * Adds only leaf paths, so an empty section adds nothing.
     */
    private static void collectPaths(UnmodifiableConfig source, List<String> prefix, Set<List<String>> result) {
        for (var entry : source.entrySet()) {
            var path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (entry.getValue() instanceof UnmodifiableConfig nested) collectPaths(nested, path, result);
            else result.add(List.copyOf(path));
        }
    }
    /**
     * Overwrites each leaf present in source and leaves the target's other leaves unchanged.
     */
    private static void copyValues(UnmodifiableConfig source, Config target, List<String> prefix) {
        for (var entry : source.entrySet()) {
            var path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (entry.getValue() instanceof UnmodifiableConfig nested) copyValues(nested, target, path);
            else target.set(path, entry.getValue());
        }
    }
    // Converts a legacy number to the numeric type of the new setting's default.
    private static Object typed(ModConfigSpec.ConfigValue<?> value, Object setting) {
        Object original = value.getDefault();
        if (setting instanceof Number n) {
            if (original instanceof Double) return n.doubleValue();
            if (original instanceof Long) return n.longValue();
            // A long that fits is narrowed to int. A value out of int range is returned unchanged
            // and then fails the spec test. For example, a legacy 3 becomes 3.0 for a Double
            // default.
            if (original instanceof Integer) return n.longValue() >= Integer.MIN_VALUE && n.longValue() <= Integer.MAX_VALUE ? n.intValue() : setting;
        }
        return setting;
    }
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void set(ModConfigSpec.ConfigValue value, Object setting) { value.set(setting); value.clearCache(); }
}
