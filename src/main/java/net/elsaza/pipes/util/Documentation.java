/*
 * Holds help entries loaded from a classpath resource in which each line is a key, a colon and a
 * JSON object. The shared instance is loaded from /PIPES_HELP through a holder class. makeHelp
 * combines a Help annotation's values with the entry under its key, then with the supplied
 * defaults, using HelpData.merge. If the resource is absent or a read fails, the entries read
 * before that point are kept.
 */
package net.elsaza.pipes.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.elsaza.pipes.Help;
import net.elsaza.pipes.HelpData;

public class Documentation {
    private final Map<String,Map> items;

    public Documentation(Map<String, Map> items) {
        this.items = items;
    }

    public static Documentation current() {
        return DocsHolder.INSTANCE;
    }

    public static Documentation load(final String name) {
        return getDocumentation(name);
    }

    private static Documentation getDocumentation(String name) {
        Map<String,Map> items = new HashMap<>();
        try (InputStream stream = Documentation.class.getResourceAsStream(name)) {
            if (stream == null)
                return new Documentation(items);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A split limit of 2 keeps colons inside the JSON. A line without a colon
                    // throws, and the catch below keeps the entries read so far.
                    String[] split = line.split(":", 2);
                    items.put(split[0], SafeGson.fromJson(split[1], Map.class));
                }
                return new Documentation(items);
            }
        } catch (Throwable e) {
            return new Documentation(items);
        }
    }

    public Iterable<String> keys() {
        return items.keySet();
    }

    public HelpData makeHelp(String name, Help help, HelpData defaultValues) {
        // An annotation marked omit suppresses help entirely.
        if (help != null && help.omit())
            return null;

        // Without an annotation, HelpData.EMPTY is merged, and its docKey selects the document
        // entry.
        HelpData toMerge = help != null ? new HelpData(
                help.type(),
                null,
                help.usage(),
                help.description(),
                help.since(),
                help.key(),
                help.url(),
                help.text()) : HelpData.EMPTY;

        HelpData doc = HelpData.merge(name, toMerge, makeHelp(name, toMerge.docKey()));
        return HelpData.merge(name, doc, defaultValues);
    }

    public int size() {
        return items.size();
    }

    public HelpData makeHelp(String name, String key) {
        Map map = items.get(key);
        String usage = getAsString(map, "usage");
        String description = getAsString(map, "description");
        String chapter = getAsString(map, "chapter");
        String since = getAsString(map, "since");
        String text = getAsString(map, "text");
        // The resulting HelpData has no URL; a missing key gives all-null fields apart from name
        // and key.
        return new HelpData(translate(chapter), name, usage, description, since, key, null, text);
    }

    private static String translate(String chapter) {
        if (chapter == null)
            return null;

        if ("scalars".equals(chapter))
            return "function";

        // Plural chapter names lose their last character, so "pipes" becomes "pipe", while
        // "scalars" is mapped to "function" above.
        return chapter.substring(0, chapter.length() - 1);
    }

    private static String getAsString(Map map, String key) {
        if (map == null)
            return null;

        Object obj = map.get(key);
        if (obj == null)
            return null;

        return String.valueOf(obj);
    }

    /**
     * The holder class is initialized on the first call to current, so the resource is read once,
     * at that point.
     */
    private static class DocsHolder {
        public static final Documentation INSTANCE = Documentation.load("/PIPES_HELP");
    }
}
