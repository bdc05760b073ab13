/*
 * Immutable help record whose equality and hash cover all eight fields; merge layers two records
 * field by field under a name given separately, taking the first record's value unless it is null
 * or empty.
 */
package net.elsaza.pipes;

import java.io.Serializable;
import java.util.Objects;

import com.google.common.base.Strings;

/**
 * Help of one function: type is its kind ("function", "pipe", ...), docKey the key of its entry
 * in the documentation. Any field may be null.
 */
public class HelpData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Every field is null, so as merge's second argument it keeps the first's values and turns its
     * empty strings into null.
     */
    public static final HelpData EMPTY = new HelpData(null, null, null, null, null, null, null, null);

    private final String type, name, usage, description, since, docKey, url, text;

    /**
     * Fields are stored as given, with no checks.
     */
    public HelpData(String type, String name, String usage, String description, String since, String docKey, String url, String text) {
        this.type = type;
        this.name = name;
        this.usage = usage;
        this.description = description;
        this.since = since;
        this.docKey = docKey;
        this.url = url;
        this.text = text;
    }

    /**
     * Named name; every other field comes from first if set (not null or empty), else from second.
     */
    public static HelpData merge(String name, HelpData first, HelpData second) {
        // Example: first.usage "" and second.usage "f(x)" give "f(x)", while a first.usage of
        // "g()" wins whatever second holds; the name of neither input is used.
        return new HelpData(pick(first.type, second.type), name, pick(first.usage, second.usage),
                pick(first.description, second.description), pick(first.since, second.since),
                pick(first.docKey, second.docKey), pick(first.url, second.url), pick(first.text, second.text));
    }

    private static String pick(String first, String second) {
        // Null and the empty string count alike as unset; a string of spaces counts as set.
        return Strings.isNullOrEmpty(first) ? second : first;
    }

    public String type() {
        return type;
    }

    public String name() {
        return name;
    }

    public String usage() {
        return usage;
    }

    public String description() {
        return description;
    }

    public String since() {
        return since;
    }

    public String docKey() {
        return docKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HelpData)) return false;
        HelpData that = (HelpData) o;
        // Objects.equals compares fields even when null, so two records with the same null fields
        // are equal; hashCode hashes the same eight fields to stay consistent with this.
        return Objects.equals(type, that.type) && Objects.equals(name, that.name) && Objects.equals(usage, that.usage)
                && Objects.equals(description, that.description) && Objects.equals(since, that.since)
                && Objects.equals(docKey, that.docKey) && Objects.equals(url, that.url) && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, usage, description, since, docKey, url, text);
    }
}
