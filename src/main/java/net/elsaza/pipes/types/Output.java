package net.elsaza.pipes.types;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * A point at which a pipe emits its results.
 */
public interface Output extends Serializable {
    /**
     * Emits after every item, as raw events come; pipes that do not regroup in time keep it.
     */
    Output ITEM = Item.INSTANCE;

    OutputType type();

    /**
     * A plain map describing the output, as the metadata() function shows it.
     */
    Map simple();

    enum Item implements Output {
        INSTANCE;

        @Override
        public OutputType type() {
            return OutputType.ITEM;
        }

        @Override
        public Map simple() {
            return Collections.singletonMap("type", "item");
        }

        @Override
        public String toString() {
            return "every item";
        }
    }
}
