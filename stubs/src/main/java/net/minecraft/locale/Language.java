// Stand-in for the game's Language: translations loaded lazily from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    /**
     * Unlike the game, which reads only the minecraft namespace, this matches the English file of
     * every namespace, so keys from all mods on the class path are loaded.
     */
    private static final Pattern LANG_FILE = Pattern.compile("assets/([a-z0-9_.-]+)/lang/" + DEFAULT + "\\.json");
    private static volatile Language instance;

    /**
     * The first call loads and caches the translations; the game's Language instead fills this
     * field with loadDefault() when the class initializes.
     */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                current = instance;
            }
        }
        return current;
    }

    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);
    public abstract boolean has(String key);
    public abstract Map<String, String> getLanguageData();

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public static Language fromMap(Map<String, String> map) {
        Map<String, String> copy = Map.copyOf(map);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return copy.containsKey(key); }
            @Override public Map<String, String> getLanguageData() { return copy; }
        };
    }

    /** Reads every en_us.json found on the class path (directories and jars). */
    public static Language loadDefault() {
        // A HashMap collects the entries, so when two files share a key, the file read later
        // silently overwrites the earlier value.
        Map<String, String> map = new HashMap<>();
        for (String resource : findLangResources()) {
            try {
                Enumeration<URL> urls = classLoader().getResources(resource);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) { loadFromJson(in, map::put); }
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable file contributes no keys.
            }
        }
        return fromMap(map);
    }

    public static void loadFromJson(InputStream in, java.util.function.BiConsumer<String, String> output) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                // Non-primitive values are skipped and strings are stored as they are, whereas the
                // game throws on a non-string value and rewrites %d and %f style placeholders to
                // %s.
                if (e.getValue().isJsonPrimitive()) output.accept(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Language.class.getClassLoader();
    }

    private static Set<String> findLangResources() {
        Set<String> found = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            scan(Paths.get(entry), found);
        }
        try {
            Enumeration<URL> roots = classLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) scan(Paths.get(url.toURI()).getParent(), found);
                else if ("jar".equals(url.getProtocol())) {
                    String spec = url.getPath();
                    int bang = spec.indexOf("!/");
                    if (bang > 0) scan(Paths.get(new java.net.URI(spec.substring(0, bang))), found);
                }
            }
        } catch (Exception ignored) {
            // Class path roots that can't be listed are skipped.
        }
        return found;
    }

    private static void scan(Path root, Set<String> found) {
        try {
            if (Files.isDirectory(root)) {
                Path assets = root.resolve("assets");
                if (!Files.isDirectory(assets)) return;
                try (Stream<Path> namespaces = Files.list(assets)) {
                    namespaces.forEach(ns -> {
                        if (Files.isRegularFile(ns.resolve("lang").resolve(DEFAULT + ".json")))
                            found.add("assets/" + ns.getFileName() + "/lang/" + DEFAULT + ".json");
                    });
                }
            } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                try (ZipFile zip = new ZipFile(root.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (LANG_FILE.matcher(name).matches()) found.add(name);
                    }
                }
            }
        } catch (IOException ignored) {
            // An unreadable class path entry is skipped.
        }
    }
}
