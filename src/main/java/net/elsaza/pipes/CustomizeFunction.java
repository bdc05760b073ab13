package net.elsaza.pipes;

import java.io.Serializable;

/**
 * Implemented by an instance module's object to adjust each of its functions.
 */
public interface CustomizeFunction extends Serializable {
    default String name(Function original) {
        return original.name();
    }

    default String description(Function original) {
        return original.description();
    }

    default HelpData help(Function original) {
        return original.help();
    }

    default Object declare(Function original, ArgQueue args) throws PipeException {
        return original.declare(args);
    }
}
