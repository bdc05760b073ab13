package net.elsaza.pipes.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a source or pipe gives downstream: the type of each item, whether it is safe to run
 * distributed, its weight, windows, outputs and custom fields set by @meta. Immutable: the with
 * methods return changed copies.
 */
public class Metadata implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Raw events: untyped, not safe, emitted item by item (Output.ITEM) and no windows.
     */
    public static final Metadata RAW = new Metadata(Type.OBJECT).withOutput(Collections.singleton(Output.ITEM));

    private final Type<?> type;
    private final boolean safe;
    private final long weight;
    private final WindowInfo window;
    private final Set<Output> output;
    private final Map<String, Object> custom;

    public Metadata(Type<?> type) {
        this(type, false, 0, new CompositeInfo(Collections.emptyList()), Collections.emptySet(), Collections.emptyMap());
    }

    private Metadata(Type<?> type, boolean safe, long weight, WindowInfo window, Collection<? extends Output> output,
                     Map<String, Object> custom) {
        this.type = type != null ? type : Type.OBJECT;
        this.safe = safe;
        this.weight = weight;
        this.window = window;
        this.output = Collections.unmodifiableSet(new LinkedHashSet<>(output));
        this.custom = Collections.unmodifiableMap(new LinkedHashMap<>(custom));
    }

    public Type<?> type() {
        return type;
    }

    public boolean safe() {
        return safe;
    }

    public long weight() {
        return weight;
    }

    public WindowInfo window() {
        return window;
    }

    public Set<Output> output() {
        return output;
    }

    public Map<String, Object> custom() {
        return custom;
    }

    /**
     * The fields of the items when they are rows with known fields, else null.
     */
    public RowFields getRowFields() {
        return RowType.getFields(type);
    }

    public boolean hasRowFields() {
        return getRowFields() != null;
    }

    public boolean isOutputCompatibleWith(Metadata other) {
        return output.equals(other.output);
    }

    public Metadata withType(Type<?> type) {
        return new Metadata(type, safe, weight, window, output, custom);
    }

    public Metadata withSafe(boolean safe) {
        return new Metadata(type, safe, weight, window, output, custom);
    }

    public Metadata withWeight(long weight) {
        return new Metadata(type, safe, weight, window, output, custom);
    }

    public Metadata withWindow(WindowInfo window) {
        return new Metadata(type, safe, weight, window, output, custom);
    }

    public Metadata withOutput(Collection<? extends Output> output) {
        return new Metadata(type, safe, weight, window, output, custom);
    }

    public Metadata withCustom(Map<String, Object> custom) {
        return new Metadata(type, safe, weight, window, output, custom);
    }

    /**
     * Drops the weight of the pipes before, for a pipe that starts counting anew.
     */
    public Metadata resetWeights() {
        return resetWeights(0L);
    }

    public Metadata resetWeights(long weight) {
        return withWeight(weight);
    }

    /**
     * A plain map of the metadata, with the custom fields merged last.
     */
    public Map<String, Object> simple() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.displayName());
        map.put("safe", safe);
        map.put("weight", (double) weight);
        List<Object> outputs = new ArrayList<>();
        for (Output out : output)
            outputs.add(out.simple());
        map.put("output", outputs);
        map.put("window", window.toString());
        map.putAll(custom);
        return map;
    }
}
