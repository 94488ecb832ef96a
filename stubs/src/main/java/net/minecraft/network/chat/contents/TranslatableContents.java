// Stand-in for the game's TranslatableContents: a translation key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override public String resolve() {
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        try {
            return format(pattern);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            // A lone % at the end is copied as text here; the game treats it as an unsupported
            // format and shows the raw pattern, so "%s %" with argument x gives "x %" here but "%s
            // %" there.
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); i++; continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { out.append('%'); i += 2; continue; }
            if (d == 's') { out.append(arg(next++)); i += 2; continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                out.append(arg(Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                i = j + 2;
                continue;
            }
            throw new IllegalArgumentException("Unsupported format: " + pattern);
        }
        return out.toString();
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + index);
        Object arg = args[index];
        if (arg instanceof Component component) return component.getString();
        return arg == null ? "null" : arg.toString();
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args));
    }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
