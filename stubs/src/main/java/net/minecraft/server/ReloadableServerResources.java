// Stand-in for the game's server data: reads the data folders on the class path (tags, damage types, dimensions).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;

/**
 * The game's class of this name holds reloadable server data such as recipes and commands and gets
 * its data packs through the pack manager. This stub only walks the data folders on the class
 * path.
 */
public final class ReloadableServerResources {
    /** Registers the data packs' damage types, binds their tags and creates a level for each dimension. */
    public static void load(MinecraftServer server) {
        Map<String, JsonObject> files = new LinkedHashMap<>();
        readData((path, json) -> files.put(path, json));
        files.forEach((path, json) -> {
            String[] parts = path.split("/", 3);
            if (parts.length < 3) return;
            String file = parts[2].substring(0, parts[2].length() - ".json".length());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[0], file);
            Registry<DamageType> damageTypes = Registry.lookupRegistryOrThrow(Registries.DAMAGE_TYPE);
            if (parts[1].equals("damage_type") && damageTypes.get(id) == null) {
                // Only message_id, scaling and exhaustion are read, while the game's damage type
                // also carries effects and death_message_type.
                Registry.register(damageTypes, id, new DamageType(json.get("message_id").getAsString(),
                        DamageScaling.valueOf(json.get("scaling").getAsString().toUpperCase(Locale.ROOT)),
                        json.get("exhaustion").getAsFloat()));
            } else if (parts[1].equals("dimension")) {
                server.createLevel(ResourceKey.create(Registries.DIMENSION, id));
            }
        });
        for (Registry<?> registry : MappedRegistry.all()) bindTags(registry, files);
    }

    /** A registry's tags lie in tags/<path> for the game's registries and in tags/<namespace>/<path> for the others. */
    private static <T> void bindTags(Registry<T> registry, Map<String, JsonObject> files) {
        ResourceLocation key = registry.key().location();
        String folder = "/tags/" + (key.getNamespace().equals("minecraft") ? "" : key.getNamespace() + "/") + key.getPath() + "/";
        Map<ResourceLocation, List<String>> declared = new LinkedHashMap<>();
        files.forEach((path, json) -> {
            int at = path.indexOf(folder);
            if (at < 0 || path.indexOf('/') != at) return;
            String tag = path.substring(at + folder.length(), path.length() - ".json".length());
            List<String> values = declared.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(path.substring(0, at), tag), id -> new ArrayList<>());
            if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
            for (JsonElement value : json.getAsJsonArray("values")) {
                // Listed ids are bound without a check that they exist in the registry, and
                // "required" is never read. The game skips missing optional entries and fails the
                // tag on a missing required one.
                values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
            }
        });
        for (ResourceLocation tag : declared.keySet()) {
            Set<ResourceLocation> members = new LinkedHashSet<>();
            expand(tag, declared, members, new LinkedHashSet<>());
            registry.bindTag(TagKey.create(registry.key(), tag), members);
        }
    }

    private static void expand(ResourceLocation tag, Map<ResourceLocation, List<String>> declared,
                               Set<ResourceLocation> members, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        for (String value : declared.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) expand(ResourceLocation.parse(value.substring(1)), declared, members, seen);
            else members.add(ResourceLocation.parse(value));
        }
    }

    /** Every JSON file under data/ in the class path roots, keyed by its path below data/. */
    private static void readData(BiConsumer<String, JsonObject> consumer) {
        try {
            for (URL url : Collections.list(ReloadableServerResources.class.getClassLoader().getResources("data"))) {
                String text = url.toString();
                FileSystem jar = text.startsWith("jar:") ? FileSystems.newFileSystem(URI.create(text.substring(0, text.indexOf("!/"))), Map.of()) : null;
                Path root = jar != null ? jar.getPath("/data") : Path.of(url.toURI());
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path file : walk.filter(p -> p.toString().endsWith(".json")).toList()) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            consumer.accept(root.relativize(file).toString().replace('\\', '/'),
                                    JsonParser.parseReader(reader).getAsJsonObject());
                        }
                    }
                } finally {
                    if (jar != null) jar.close();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private ReloadableServerResources() {}
}
