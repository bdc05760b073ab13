package net.elsaza.pipes.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Writes names so the parser reads them back as the same identifier.
 */
public abstract class Escapes {
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    /**
     * Words the parser takes as keywords, so names spelled like them need backticks.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("null", "true", "false", "by", "as", "every",
            "asc", "desc", "on", "union", "join", "ljoin", "rjoin", "lrjoin", "assert"));

    /**
     * A plain identifier is returned as is. Any other name goes in backticks, with backtick and
     * backslash escaped by a backslash: a-b becomes `a-b`.
     */
    public static String formatIdentifier(String name) {
        if (IDENTIFIER.matcher(name).matches() && !KEYWORDS.contains(name))
            return name;
        return "`" + name.replace("\\", "\\\\").replace("`", "\\`") + "`";
    }
}
