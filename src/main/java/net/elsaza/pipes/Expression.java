package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

/**
 * A compiled expression: a Scalar, evaluated per object, or an Aggregation, evaluated over trees.
 */
public interface Expression<T> extends Serializable {
    Type<T> type();

    Level level();

    /**
     * How many flips a result stays relevant after its last event; Long.MAX_VALUE for ever.
     */
    long ttl();

    /**
     * Estimated size in bytes of one state or tree.
     */
    long weight();

    void validate(ValidationContext context) throws PipeException;

    /**
     * Reports the properties read to the visitor and returns the visitor for the value produced.
     * An expression that does not say what it reads reports itself as unknown.
     */
    default PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return visitor.unknown(this);
    }
}
