package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.filters.ObjectSink;
import net.elsaza.pipes.types.Type;

/**
 * A named value read from the current object, optionally indexed by scalar arguments
 * (name[a, b]). Properties are immutable: indexed and hint return new ones.
 */
public interface Property<T> extends Evaluable<T>, Serializable {
    String name();

    Type<T> type();

    Iterable<Scalar> args();

    /** The same property with the scalars appended to its indexes. */
    Property<T> indexed(Scalar... scalars) throws PipeException;

    /** The same property typed as type; null means OBJECT. */
    Property<T> hint(Type type) throws PipeException;

    /** Sends the value as read, without indexes or type cast, to the sink. */
    void evalRaw(Scope scope, Object obj, ObjectSink sink);

    boolean sameProperty(Property property);

    boolean requiresObjectFix();

    PropertyVisitor visit(Scope scope, PropertyVisitor visitor);
}
