/*
 * Holds the keys of a group clause and hands out per-group state. A key may fill several slots, so
 * size is their sum; State.get evaluates every key into one UnsafeRow, turns it into a Row used as
 * the map key, and has the factory build the group's value when it is first seen. info, visit and
 * validate go over the keys in order.
 */
package net.elsaza.pipes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.elsaza.pipes.modules.FallbackToNamed;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

/**
 * The group clause: named scalar keys. Prints as "by a, b".
 */
@Export(".groupby")
@Help(omit = true)
public class GroupBy implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * No keys and size 0, so every object falls into the group with the empty key.
     */
    public static final GroupBy NONE = new GroupBy(new NamedExpression[0]);

    private final NamedExpression[] keys;
    private final int size;

    public GroupBy(ArgQueue args) throws PipeException {
        // Reads the remaining arguments as object scalars; one that is not a NamedExpression is
        // made into one by FallbackToNamed at scalar level.
        this(args.scalar(Type.OBJECT).arraySafe(NamedExpression.class, new FallbackToNamed(Level.SCALAR)));
    }

    public GroupBy(NamedExpression... keys) {
        this.keys = keys;
        // Keys of sizes 1 and 2 give size 3, which is the width of the UnsafeRow each State.get
        // builds.
        int size = 0;
        for (NamedExpression key : keys)
            size += key.size();
        this.size = size;
    }

    /** Number of key slots. */
    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public ClauseInfo info() {
        List<FieldInfo> fields = new ArrayList<>();
        for (NamedExpression key : keys)
            fields.addAll(key.info());
        return new ClauseInfo(fields);
    }

    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        // Each key reports its reads to the same visitor; the visitor is returned as it was passed
        // in.
        for (NamedExpression key : keys)
            key.visit(scope, visitor);
        return visitor;
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(keys);
    }

    /** Per-group values, created by factory from the key the first time a group is seen. */
    public <T> State<T> newState(Function<UnsafeRow, T> factory) {
        return new State<>(factory);
    }

    @Override
    public String toString() {
        return "by " + Iterables.join(", ", keys);
    }

    /**
     * Groups in the order they were first seen; the iterator supports remove.
     */
    public class State<T> implements Iterable<T> {
        private final Map<Row, T> groups = new LinkedHashMap<>();
        private final Function<UnsafeRow, T> factory;

        private State(Function<UnsafeRow, T> factory) {
            this.factory = factory;
        }

        /** The value of obj's group. */
        public T get(Scope scope, Object obj) {
            // evalUnsafe writes from slot i and returns the next free slot, so the keys fill the
            // row end to end.
            UnsafeRow key = new UnsafeRow(size);
            int i = 0;
            for (NamedExpression expr : keys)
                i = expr.evalUnsafe(scope, obj, key, i);
            return lookup(key);
        }

        /** The value of the group with the empty key. */
        public T emptyState() {
            return lookup(new UnsafeRow(0));
        }

        private T lookup(UnsafeRow key) {
            // The map is keyed by the Row built from the UnsafeRow, while the factory receives the
            // UnsafeRow itself.
            Row row = key.toRow();
            T value = groups.get(row);
            // A null from the factory is stored but counts as absent, so the factory runs again on
            // the next lookup of that key.
            if (value == null) groups.put(row, value = factory.apply(key));
            return value;
        }

        @Override
        public Iterator<T> iterator() {
            return groups.values().iterator();
        }
    }
}
