/*
 * Turns a constant type-name argument into a Type through Type.fromName and casts values to it.
 * toString renders the type's display name as a string literal.
 */
package net.elsaza.pipes.functions;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.Type;

public class TypeSpec implements TypedCacheable {
    private final Type type;

    public TypeSpec(ArgQueue queue) throws PipeException {
        // The argument must be a constant STRING; its value is the type name.
        this(queue.constantValue(Type.STRING).get());
    }

    public TypeSpec(String type) throws PipeException {
        this.type = Type.fromName(type);
    }

    @Override
    public Type type() {
        return type;
    }

    public Object cast(Object value) {
        return type.cast(value);
    }

    @Override
    public String toString() {
        return Literal.newString(type.displayName()).toString();
    }
}
