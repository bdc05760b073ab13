package net.elsaza.pipes;

import java.io.Serializable;
import java.util.List;

import net.elsaza.pipes.types.Metadata;

/**
 * Resolves property names for events described by a metadata.
 */
public interface PropertySource extends Serializable {
    Metadata metadata();

    /** The properties a filter term without a field searches. */
    List<PropertyGroup> defaultProperties();

    /** The current object itself (_). */
    Property property() throws PipeException;

    Property property(String name) throws PipeException;

    Property<Double> timestamp() throws PipeException;

    /** A source for events described by metadata. */
    PropertySource newSource(Metadata metadata) throws PipeException;

    PropertyReplacer makeReplacer();
}
