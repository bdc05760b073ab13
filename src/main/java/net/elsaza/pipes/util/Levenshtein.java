package net.elsaza.pipes.util;

import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

import net.elsaza.pipes.PipeException;

/**
 * Edit distance, used to suggest the closest known names for an unknown one.
 */
public abstract class Levenshtein {
    private static final int MAX_SUGGESTIONS = 3;

    /**
     * Formats fmt with the name and a suggestion text, such as " Did you mean 'avg'?". The
     * suggestion lists the candidates at the smallest distance, if it is at most a third of the
     * name's length (at least 1); otherwise it is empty.
     */
    public static PipeException makeExc(String name, Collection<String> candidates, String fmt) {
        int limit = Math.max(1, name.length() / 3);
        int best = Integer.MAX_VALUE;
        TreeSet<String> closest = new TreeSet<>();
        for (String candidate : candidates) {
            int distance = distance(name, candidate);
            if (distance > limit || distance > best) continue;
            if (distance < best) closest.clear();
            best = distance;
            closest.add(candidate);
        }
        StringBuilder suggestion = new StringBuilder();
        int shown = Math.min(MAX_SUGGESTIONS, closest.size()), i = 0;
        for (String candidate : closest) {
            if (i == shown) break;
            suggestion.append(i == 0 ? " Did you mean " : i == shown - 1 ? " or " : ", ").append('\'').append(candidate).append('\'');
            i++;
        }
        if (shown > 0) suggestion.append('?');
        return new PipeException(String.format((Locale) null, fmt, name, suggestion));
    }

    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
